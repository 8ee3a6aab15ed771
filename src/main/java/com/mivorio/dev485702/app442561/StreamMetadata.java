package com.mivorio.dev485702.app442561;

/** A live stream's status as its Shoutcast server reports it. */
public class StreamMetadata {
    /**
     * Shared by every empty() call, so its fields must not be changed.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 while the stream is on the air, 0 when it is not. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Empty, not null, when the page has no title.
     */
    String songTitle = "";

    /** The status that stands for none known. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
