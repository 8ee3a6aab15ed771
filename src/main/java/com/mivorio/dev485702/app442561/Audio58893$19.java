package com.mivorio.dev485702.app442561;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and tells the user with a toast that track info was
 * unavailable.
 */
final class Audio58893$19 implements Runnable {
    final Audio58893 outer;

    Audio58893$19(final Audio58893 audio58893) {
        this.outer = audio58893;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
