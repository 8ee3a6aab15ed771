package com.mivorio.dev485702.app442561;

import android.net.Uri;

/** Where the feeds are stored: FeedCursorProvider's channel and item tables. */
public final class RssContract {
    /** The authority of FeedCursorProvider, as the manifest declares it. */
    public static final String AUTHORITY = "com.mivorio.dev485702.app442561.feeds";

    private RssContract() {
    }

    /** One row a feed: _id, title, link (the feed URL), last_update (when last fetched). */
    public static final class ChannelContract {
        /**
         * Channel rows are read and written through this address; AUTHORITY must match the
         * provider's manifest entry, or the resolver finds no provider.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * One row a feed item: _id, channel_id, title, summary, description, content, link,
     * media_link, thumb, pubdate, _data, last_update (the fetch that last saw it); newest first.
     */
    public static final class ItemContract {
        /**
         * RssService updates, inserts and deletes items through this address.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
