package com.mivorio.dev485702.app442561;

import android.widget.Toast;

final class Audio56232$19 implements Runnable {

    @Override
    public void run() {
        // Dismisses dialog 3 and shows a toast instead of the details dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio56232 outer;

    Audio56232$19(Audio56232 audio56232) {
        outer = audio56232;
    }
}
