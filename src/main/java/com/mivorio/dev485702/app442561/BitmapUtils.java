package com.mivorio.dev485702.app442561;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** The photos' memory cache, and photos made small enough to draw. */
final class BitmapUtils {
    private static ImageLoader.ImageCache imageCache;

    private BitmapUtils() {
    }

    /** One cache for every image loader, holding up to an eighth of the memory the app may use. */
    static ImageLoader.ImageCache getImageCache() {
        if (imageCache == null) {
            // The cache limit is in bytes because sizeOf counts each bitmap's bytes. For example,
            // 256 MB of allowed memory gives a 32 MB cache.
            final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            imageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return bitmaps.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmaps.put(url, bitmap);
                }
            };
        }
        return imageCache;
    }

    /**
     * A copy of the bitmap, proportions kept, whose sides stay under 2048 pixels and under the
     * largest texture the GPU takes.
     */
    static Bitmap scaleDown(Bitmap bitmap) {
        // Subtracting 1 keeps each side strictly under its limit. For example, 4096x3072 with both
        // limits at 2048 gives scale 2047/4096 and a 2047x1535 result.
        float scale = Math.min((Math.min(TextureSizeLimits.maxWidth, 2048) - 1f) / bitmap.getWidth(),
                (Math.min(TextureSizeLimits.maxHeight, 2048) - 1f) / bitmap.getHeight());
        // Math.max keeps a side that truncates to 0 at 1 pixel, since createScaledBitmap rejects a
        // zero width or height.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
}
