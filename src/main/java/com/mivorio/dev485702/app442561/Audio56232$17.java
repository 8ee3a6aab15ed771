package com.mivorio.dev485702.app442561;

final class Audio56232$17 implements TrackInfoListener {

    @Override
    public void onInfoLoaded(final TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 opens so both are never shown together.
        outer.removeDialog(3);
        outer.closeProgressDialog();
        outer.trackInfoTitle = track.title;
        // A null result still opens the dialog, with blank artist, album and year instead.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, since this path has none.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoForDialog();
        outer.showingTrackInfo = true;
        outer.updateTitleForDetails();
        outer.showDialog(2);
    }

    final Audio56232 outer;
    private final AudioItem track;

    Audio56232$17(Audio56232 audio56232, AudioItem audioitem) {
        outer = audio56232;
        track = audioitem;
    }
}
