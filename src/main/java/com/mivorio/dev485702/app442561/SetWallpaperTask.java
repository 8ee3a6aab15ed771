/*
 * Calls WallpaperManager.setBitmap on the first bitmap passed to execute on the AsyncTask
 * background thread, then reports true or false to the Callback on the main thread.
 */
package com.mivorio.dev485702.app442561;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

/** Sets a bitmap as the wallpaper off the main thread, then tells its callback whether that worked. */
@SuppressWarnings("deprecation")
public class SetWallpaperTask extends AsyncTask<Bitmap, Void, Boolean> {
    public interface Callback {
        void onWallpaperSet(boolean success);
    }

    private final Context context;
    private final Callback callback;

    public SetWallpaperTask(Context context, Callback callback) {
        // Keeps only the application context, so a task still running does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmaps[0]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onWallpaperSet(success);
    }
}
