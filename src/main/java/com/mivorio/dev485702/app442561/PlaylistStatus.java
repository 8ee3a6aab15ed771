package com.mivorio.dev485702.app442561;

/** What a playlist manager is doing, or how its last job ended. */
public enum PlaylistStatus {
    /**
     * LOADING, EXPANDING and SAVING mean a job is running. The other values report how the last
     * job ended.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, FRESH, STALE, NOT_FOUND, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
