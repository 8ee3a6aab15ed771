package com.mivorio.dev485702.app442561;

/** Stand-in for the ad network's set-up: no ads are served here. */
public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }
}
