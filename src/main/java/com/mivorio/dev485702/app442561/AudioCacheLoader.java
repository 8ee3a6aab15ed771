package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME of the app's files, registers its map with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            // The file is read at the default size. A file with more entries loses its oldest ones
            // as it is read, and their files are deleted.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize()));
        } catch (FileNotFoundException e) {
            // A missing file gets its own result, apart from unreadable or malformed ones. In
            // every failure no map is registered.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The action ends in the result, e.g. "AudioCacheLoader.broadcast.LOADED" after the
        // prefix.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // Passed back unchanged, false when the request had none, for the receiver to act on.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
