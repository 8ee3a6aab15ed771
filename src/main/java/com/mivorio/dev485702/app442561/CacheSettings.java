package com.mivorio.dev485702.app442561;

/** How the offline cache of audio files behaves. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloaded files are kept and played from the cache. */
    public static boolean isCacheEnabled() {
        // Each switch returns a constant, so callers always get the same answer.
        return true;
    }

    /** Files can be downloaded into the cache. */
    public static boolean isCacheAvailable() {
        return true;
    }

    /** Queued tracks wait for the user to download them. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
