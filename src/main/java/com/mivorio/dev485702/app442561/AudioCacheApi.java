package com.mivorio.dev485702.app442561;

import android.app.PendingIntent;

/** What the offline cache of audio files offers its clients (AudioCacheService). */
public interface AudioCacheApi {
    /**
     * Receives an entry's key with the status just set. In AudioCacheMap it is called outside the
     * map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    /** Marks whether the whole file is in the cache. */
    void setItemFlag(String key, boolean downloaded);

    /** Where a track resumes, in milliseconds. */
    void setPlaybackPosition(String key, int position);

    /** Downloads the file, then fires the PendingIntent when autoplay is asked for. */
    boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String key);

    /**
     * In AudioCacheMap, hasItem is true for any entry, even one with no file yet, while hasFile
     * needs a file name.
     */
    boolean hasItem(String key);

    boolean hasFile(String key);

    /**
     * In AudioCacheMap, getFilePath answers once a file name is set, and getCachedPath only when
     * the entry is downloaded and its file is on disk.
     */
    String getFilePath(String key);

    String getCachedPath(String key);

    /** The full path of a file of the cache, from its name. */
    String getCachedFilePath(String fileName);

    String getCurrentDirectory();

    /** Makes the named cache file the one in use. */
    void setCurrentFile(String fileName);

    /** Folds the entries of the named cache file into the one in use, then deletes it. */
    void mergeAndDelete(String fileName);
}
