package com.mivorio.dev485702.app442561;

import android.content.Context;

/** The store of the feeds. */
public class FeedCursorProvider {
    static void onAppForeground() {
    }

    static void onAppBackground(Context context) {
    }
}
