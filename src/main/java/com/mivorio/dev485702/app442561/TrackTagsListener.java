package com.mivorio.dev485702.app442561;

/** Receives the tags read from a track's file; each is null when the file has none. */
public interface TrackTagsListener {
    /**
     * A file with no tags at all gives four nulls.
     */
    void onTagsRead(String title, String album, String artist, String year);
}
