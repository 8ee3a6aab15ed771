package com.mivorio.dev485702.app442561;

import android.net.Uri;

/** Where the videos are stored: FeedCursorProvider's video table (the channels are RssContract's). */
public final class YouTubeContract {
    private YouTubeContract() {
    }

    /**
     * One row a video: _id, channel_id, title, description, link (its watch address), thumb,
     * pubdate, last_update (the fetch that last saw it); newest first.
     */
    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + RssContract.AUTHORITY + "/videos");
    }
}
