package com.mivorio.dev485702.app442561;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

/**
 * Finishes the photo pager's downloads when the download manager reports them complete: a
 * wallpaper download becomes the wallpaper, a saved picture is handed to the media scanner so the
 * gallery shows it. The ids are kept in preferences, so a download that ends after the app has
 * gone is still finished.
 */
public class PhotoWallpaperReceiver extends BroadcastReceiver implements SetWallpaperTask.Callback {
    /**
     * One boolean per download, keyed by the download id as a decimal string, true for a
     * wallpaper.
     */
    private static final String DOWNLOADS = "com.mivorio.dev485702.app442561.PhotoDownloads";
    private Context context;

    /** Remembers the download, and whether it is a wallpaper. */
    public static void registerDownload(Context context, long downloadId, boolean isWallpaper) {
        context.getSharedPreferences(DOWNLOADS, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(downloadId), isWallpaper).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an id gives the key "-1". Only ids passed to registerDownload pass
        // the check below.
        String key = String.valueOf(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        SharedPreferences downloads = context.getSharedPreferences(DOWNLOADS, Context.MODE_PRIVATE);
        if (!downloads.contains(key)) {
            return;
        }
        boolean isWallpaper = downloads.getBoolean(key, false);
        // The key is removed before the status is read, so each download is finished at most once,
        // and a failed one is simply forgotten.
        downloads.edit().remove(key).apply();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor download = manager.query(new DownloadManager.Query().setFilterById(Long.parseLong(key)))) {
            // Only a successful download is acted on. Any other status, or no row at all, ends
            // here with nothing done.
            if (download.moveToFirst()
                    && download.getInt(download.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                Uri file = Uri.parse(download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
                if (isWallpaper) {
                    // The toast is shown from the callback after onReceive has returned, so the
                    // application context is kept, not the receiver's.
                    this.context = context.getApplicationContext();
                    // decodeFile gives null for a file it cannot decode, and the task then
                    // receives that null.
                    new SetWallpaperTask(context, this).execute(BitmapFactory.decodeFile(file.getPath()));
                } else {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
                }
            }
        }
    }

    @Override
    public void onWallpaperSet(boolean success) {
        Toast.makeText(context, success ? R.string.wallpaper_set_successfully : R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
}
