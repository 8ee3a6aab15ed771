package com.mivorio.dev485702.app442561;

import android.database.Cursor;

/** What a feed list does with an item its adapter shows. */
public final class RssItemCallbacks {
    /**
     * Only holds the two listener types, so it is never instantiated.
     */
    private RssItemCallbacks() {
    }

    public interface ItemOpenListener {
        /** The item was tapped; the cursor stands on it. */
        void onItemOpen(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        /** The item's share action was chosen; the cursor stands on it. */
        void onItemShare(Cursor cursor, int position);
    }
}
