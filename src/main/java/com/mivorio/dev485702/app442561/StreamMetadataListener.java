package com.mivorio.dev485702.app442561;

/** Receives a live stream's status, or null when it could not be had. */
public interface StreamMetadataListener {
    /**
     * Called on the task's background thread, not the main thread.
     */
    void onMetadataLoaded(StreamMetadata metadata);
}
