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

    /** Loads the screen's ads now. */
    public static void loadDefaultAds() {
    }

    /** Loads the screen's ads now, without the AdMob network when suppressed. */
    public static void loadAds(boolean suppressAdmob) {
    }

    /** Shows or hides the screen's ads. */
    public static void setAdsVisible(boolean visible) {
    }

    /** Loads the ads again when the screen comes back. */
    public static void reload() {
    }
}
