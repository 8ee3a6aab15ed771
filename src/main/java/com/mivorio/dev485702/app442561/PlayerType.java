package com.mivorio.dev485702.app442561;

/** The kinds of player a podcast can play through. */
public enum PlayerType {
    /**
     * The only value; PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}
