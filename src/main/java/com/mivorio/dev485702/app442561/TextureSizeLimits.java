package com.mivorio.dev485702.app442561;

/** The largest bitmap the GPU takes, read off the first hardware-accelerated canvas. */
final class TextureSizeLimits {
    /**
     * Both stay 2048 until the limits read off a canvas are written here.
     */
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private TextureSizeLimits() {
    }
}
