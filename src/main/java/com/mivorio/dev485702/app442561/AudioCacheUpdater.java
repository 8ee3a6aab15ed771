/*
 * Records a finished download on a worker thread, in the foreground: it finds the named cache map,
 * marks the key downloaded at its path and writes the whole map back before broadcasting the
 * outcome.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * action.SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one in use, in the foreground; broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The registered map is used when there is one; otherwise the file is read, and a missing
        // or unreadable file gives an empty map, so its old entries are lost on save.
        if (map == null) {
            try {
                map = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
            } catch (Exception e) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
        }
        map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
        map.setItemFlag(key, true);
        map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        boolean saved = AudioCacheSaver.save(this, filename, map);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get KEY, PATH and the autoplay extras
        // back whether or not the save worked.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
