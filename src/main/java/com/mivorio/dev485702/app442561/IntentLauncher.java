package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's own screens. */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Starts the screen; throws ActivityNotFoundException when none answers the intent. */
    public static void launch(Activity activity, Intent intent) {
        // No flags are added; the screen opens in the calling activity's task.
        activity.startActivity(intent);
    }
}
