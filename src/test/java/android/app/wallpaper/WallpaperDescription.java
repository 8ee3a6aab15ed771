package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's wallpaper shadow names this API 36 class in its method
 * signatures, so without it WallpaperManager cannot load on SDK 35. Never used on SDK 35.
 */
public final class WallpaperDescription {
}
