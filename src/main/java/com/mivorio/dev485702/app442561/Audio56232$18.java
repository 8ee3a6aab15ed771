package com.mivorio.dev485702.app442561;

final class Audio56232$18 implements Runnable {
    @Override
    public void run() {
        // Opens the details dialog with only the track's own title and description, all other
        // fields blank.
        outer.removeDialog(3);
        outer.closeProgressDialog();
        outer.updateTitleForDetails();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoForDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio56232 outer;
    private final AudioItem track;

    Audio56232$18(Audio56232 audio56232, AudioItem audioitem) {
        outer = audio56232;
        track = audioitem;
    }
}
