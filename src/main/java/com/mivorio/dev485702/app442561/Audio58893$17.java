package com.mivorio.dev485702.app442561;

/**
 * Fills the track info fields from the fetched data and shows dialog 2 after dropping dialog 3.
 */
final class Audio58893$17 implements TrackInfoListener {
    final Audio58893 outer;
    final AudioItem item;

    Audio58893$17(final Audio58893 audio58893, final AudioItem item) {
        this.outer = audio58893;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio58893.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio58893.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio58893.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
