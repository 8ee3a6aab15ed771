package com.mivorio.dev485702.app442561;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, and all fetched
 * fields blank.
 */
final class Audio58893$18 implements Runnable {
    final Audio58893 outer;
    final AudioItem item;

    Audio58893$18(final Audio58893 audio58893, final AudioItem item) {
        this.outer = audio58893;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio58893.access$5300(this.outer);
        Audio58893.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio58893.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
