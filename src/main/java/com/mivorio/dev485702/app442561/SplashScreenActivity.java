/*
 * Shows a full-screen splash image from the app's assets, tints the loading circle and places it
 * against the image's on-screen bounds, then launches the next activity after a delay. onCreate
 * posts launchRunnable unless a delay is already scheduled. scheduleLaunch can replace that post
 * through the static instance, counting the wait from onCreate's start time. When the delay ends,
 * AdController.runWhenReady gates the launch of the first class in activity_000_classes, and the
 * splash then finishes.
 */
package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Random;

public class SplashScreenActivity extends Activity {

    final String assetName = "splash.png";
    final int x = 0;
    final int y = 0;
    final int width = 0;
    final int height = 0;
    final int padding = 0;
    final int gravity = 0;
    final String colorHex = "#FFFFFF";
    /**
     * With both delay bounds 0, randomDelay returns 0 and the launch is posted without waiting.
     */
    final long startDelay = 0;
    final long endDelay = 0;
    final String label = "";
    private final String tag = "SplashScreenActivity";
    private long startTime;
    private Handler handler;
    /**
     * Once true, the end of onCreate does not post its own launch, so a delay already set by
     * scheduleLaunch is kept.
     */
    private boolean delayScheduled = false;
    private Runnable launchRunnable = new Runnable() {
        @Override
        public final void run() {
            AdController.runWhenReady(SplashScreenActivity.this, new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The class is resolved by name as package plus "." plus the first array
                        // entry; any failure, such as an unknown class, is swallowed and the
                        // splash still finishes.
                        startActivity(new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[0])));
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };
    /**
     * Static link to the live splash so scheduleLaunch can reach it; null before onCreate and
     * after onStop or onDestroy.
     */
    private static SplashScreenActivity instance;

    /**
     * Picks whole milliseconds uniformly in [startDelay, endDelay]: for 1000 and 3000,
     * nextInt(2001) gives 0..2000, so the result is 1000..3000. Equal bounds or an endDelay of 0
     * return endDelay without drawing; an endDelay below startDelay gives nextInt a non-positive
     * bound, which it rejects.
     */
    private static long randomDelay(long startDelay, long endDelay) {
        if (startDelay == endDelay) {
            return endDelay;
        }
        if (endDelay == 0) {
            return endDelay;
        }
        int delay = new Random().nextInt((int) (endDelay - startDelay) + 1);
        return delay + (int) startDelay;
    }

    /**
     * Without an instance this does nothing. Otherwise the delay is shortened by the time since
     * onCreate: a 3000 ms pick with 1200 ms elapsed posts after 1800 ms, and an exceeded pick
     * posts at once. The earlier post is removed first, so only one is pending.
     */
    public static void scheduleLaunch(long startDelay, long endDelay) {
        if (instance != null) {
            SplashScreenActivity activity = instance;
            long delay = randomDelay(startDelay, endDelay);
            long timePassed = System.currentTimeMillis() - activity.startTime;
            delay = Math.max(0L, delay - timePassed);
            activity.handler.removeCallbacks(activity.launchRunnable);
            activity.handler.postDelayed(activity.launchRunnable, delay);
            activity.delayScheduled = true;
        }
    }

    public static int clampToRange(float size, int location, int containerSize) {
        // The size term is multiplied by 0, so the result is location clamped to 0..containerSize:
        // -40 becomes 0, and 1200 in a 1080 container becomes 1080.
        int result = Math.round(size * 0) + location;
        if (result < 0) {
            return 0;
        }
        if (result > containerSize) {
            return containerSize;
        }
        return result;
    }

    /**
     * The array holds: 0,1 image offset; 2,3 scaled size; 4,5 intrinsic size; 6,7 matrix scale;
     * 8,9 view size. Offsets assume the image is centred. It returns null with no drawable.
     */
    public static Object[] getImageBounds(ImageView imageView) {
        Object[] values = new Object[10];
        if (imageView == null || imageView.getDrawable() == null) {
            return null;
        }
        float[] matrixValues = new float[9];
        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[0];
        float scaleY = matrixValues[4];
        values[6] = scaleX;
        values[7] = scaleY;
        Drawable drawable = imageView.getDrawable();
        int actualWidth = drawable.getIntrinsicWidth();
        int actualHeight = drawable.getIntrinsicHeight();
        values[4] = actualWidth;
        values[5] = actualHeight;
        // Example: a 400 px wide drawable at scale 2.5 is 1000 px on screen, so in a 1080 px view
        // the x offset is (1080 - 1000) / 2 = 40.
        int scaledWidth = Math.round(((float) actualWidth) * scaleX);
        int scaledHeight = Math.round(((float) actualHeight) * scaleY);
        values[2] = scaledWidth;
        values[3] = scaledHeight;
        int imageViewWidth = imageView.getWidth();
        int imageViewHeight = imageView.getHeight();
        // Integer division truncates, and the offset goes negative when the scaled image is larger
        // than the view, e.g. (1080 - 1200) / 2 = -60.
        int offsetY = (imageViewHeight - scaledHeight) / 2;
        values[0] = (imageViewWidth - scaledWidth) / 2;
        values[1] = offsetY;
        values[8] = imageViewWidth;
        values[9] = imageViewHeight;
        return values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handler = new Handler();
        AdController.onCreate(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        setContentView(R.layout.splash);
        final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
        ImageView splashIconHolder = (ImageView) findViewById(R.id.splash_icon_holder);
        try {
            // If the asset cannot be opened, the exception is swallowed and the icon holder stays
            // visible.
            splashView.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(assetName)));
            splashIconHolder.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        final ProgressBar loadingCircle = (ProgressBar) findViewById(R.id.splash_loading_circle);
        // Posted so it runs after layout, when the view sizes and the image matrix read by
        // getImageBounds are set.
        loadingCircle.post(new Runnable() {
            @Override
            public final void run() {
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.MULTIPLY);
                Object[] bounds = getImageBounds(splashView);
                // With no image loaded there are no bounds: the circle stays where the layout put it.
                if (bounds == null) {
                    return;
                }
                int left = clampToRange(((Float) bounds[6]).floatValue(), ((Integer) bounds[0]).intValue(), ((Integer) bounds[8]).intValue());
                int top = clampToRange(((Float) bounds[7]).floatValue(), ((Integer) bounds[1]).intValue(), ((Integer) bounds[9]).intValue());
                // As in clampToRange, the scale is multiplied by 0, so size and both layout
                // dimensions come out 0.
                int size = Math.round(((Float) bounds[6]).floatValue() * 0);
                loadingCircle.setX((float) left);
                loadingCircle.setY((float) top);
                ViewGroup.LayoutParams layoutParams = loadingCircle.getLayoutParams();
                layoutParams.height = size;
                layoutParams.width = size;
                loadingCircle.setLayoutParams(layoutParams);
            }
        });
        startTime = System.currentTimeMillis();
        if (!delayScheduled) {
            delayScheduled = true;
            handler.postDelayed(launchRunnable, randomDelay(startDelay, endDelay));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing instance makes later scheduleLaunch calls no-ops; the restored flags drop
        // hidden navigation, fullscreen and immersive mode but keep the stable layout.
        instance = null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdController.onStart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Removes a pending launch so it cannot start the next activity after the splash is gone.
        handler.removeCallbacks(launchRunnable);
        AdController.onDestroy(this);
    }
}
