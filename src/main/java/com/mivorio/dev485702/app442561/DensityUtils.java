package com.mivorio.dev485702.app442561;

import android.content.Context;

/** Sizes in dp turned into the screen's pixels. */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int toPixels(Context context, float dp) {
        // For example, 16 dp at density 2.625 gives 42 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
