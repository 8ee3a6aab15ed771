package com.mivorio.dev485702.app442561;

import android.app.Activity;

/** Stand-in for the ad controller: no ads are shown, and what waits for the ads runs at once. */
public final class AdController {
    private AdController() {
    }

    public static void runWhenReady(Activity activity, Runnable runnable) {
        runnable.run();
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
