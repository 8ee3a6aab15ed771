package com.mivorio.dev485702.app442561;

/** Stand-in for the ad settings: where an ad is placed. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPosition {
        NONE
    }
}
