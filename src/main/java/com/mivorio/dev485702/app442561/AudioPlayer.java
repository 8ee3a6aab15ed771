package com.mivorio.dev485702.app442561;

import android.media.MediaPlayer;

/** The MediaPlayer that plays one track, knowing what that track allows. */
public class AudioPlayer extends MediaPlayer {
    public enum Capability { SEEK_TO }

    private final boolean liveStream;

    public AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    /** A live stream has no position to seek to. */
    public boolean supports(Capability capability) {
        // Only SEEK_TO depends on the track. Any other capability is always supported.
        return capability != Capability.SEEK_TO || !liveStream;
    }
}
