package com.mivorio.dev485702.app442561;

import android.content.Context;

/** The podcast settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player podcasts play through; the streaming player is the one there is. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read. The result is always STREAM, the only PlayerType.
        return PlayerType.STREAM;
    }
}
