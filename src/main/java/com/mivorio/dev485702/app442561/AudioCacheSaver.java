package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * files, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file being written, in the cache service's channel. */
    static Notification savingNotification(Context context) {
        // Ongoing, so it cannot be swiped away while a write runs.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build();
    }

    /** Writes the map to the file; false when there is no map or the write failed. */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        // MODE_PRIVATE replaces the old contents when the file is opened, before anything is
        // written.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // toJson holds the map's lock, so the entries written are all from one moment.
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground before the first intent is handled. The notification goes when the
        // service stops after its queue empties.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Saves whatever map is registered at this moment. With none registered, ERROR is sent.
        boolean saved = save(this, filename, AudioCacheService.getCacheMap(filename));
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
