package com.mivorio.dev485702.app442561;

final class Audio56232$16 implements StreamDownloadTask.DownloadListener2 {

    @Override
    public void onResult(final StreamMetadata smd) {
        outer.showTrackInfo(track, smd);
    }

    @Override
    public void onFailure(final String description, final int errorType) {
        // Remember the description for these error types
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = description;
        }
    }

    final Audio56232 outer;
    private final AudioItem track;

    Audio56232$16(Audio56232 audio56232, AudioItem audioitem) {
        outer = audio56232;
        track = audioitem;
    }
}
