package com.mivorio.dev485702.app442561;

/** The offline cache's entry for one track: its file and how far its download has got. */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * This single instance is shared and its fields are public and mutable, so writing to the
     * empty() entry changes it for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the whole file is in the cache. */
    public boolean downloaded;
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    /** The file's size in bytes, when known. */
    public int size;
    /** Where playback resumes, in milliseconds. */
    public int playbackPosition;

    /** The entry that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
