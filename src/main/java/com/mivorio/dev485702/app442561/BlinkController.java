/*
 * Calls the toggle on the main thread at once on start and then every half second, each run
 * posting the next, until stop removes the pending run.
 */
package com.mivorio.dev485702.app442561;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread twice a second, from start until stop. */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Dropping a pending tick first keeps a repeated start from running two chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
