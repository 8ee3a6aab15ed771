package com.mivorio.dev485702.app442561;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URL, the least recently used first; past its
 * size the oldest entry is dropped and its file deleted. The downloaded files live in one folder
 * of the app's files.
 */
public class AudioCacheMap {
    /** The cache file the audio screens share. */
    public static final String SHARED_FILE = "audio_cache.dat";

    /**
     * The maximum is 0, so any entry set on EMPTY is dropped right after it is added. A new entry
     * has no file name, so nothing is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * Called outside the map's lock, so it may call back into the map.
     */
    public AudioCacheApi.StatusListener statusListener;
    public EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order: each get or put moves the key to the end, so the eldest is the least
        // recently used. The getters below count as use; hasItem does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, and drops at most one entry. With maxSize 50, for example,
                // adding the 51st entry drops the least recently used one.
                if (size() <= maxSize) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                // An entry without a file name gives "" and nothing is deleted. A file already
                // gone gives false.
                boolean deleted = path.length() > 0 && new File(path).delete();
                if (AudioCacheMap.this.evictionListener != null) {
                    // Usually runs inside a synchronized method, with this map's lock held.
                    AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /** Takes in the other map's entries; they replace this map's entries for the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Locks this map, then the other. The same CacheItem objects end up in both maps, so
            // later changes show in each. Added entries can evict this map's eldest and delete
            // their files.
            items.putAll(other.items);
        }
    }

    /**
     * Every setter goes through here, so setting anything adds the key, and that put may evict
     * another entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemSize(String key, int size) {
        entry(key).size = size;
    }

    /**
     * Two separately locked steps, so a reader in between can see the new size with the old
     * status.
     */
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * The listener is called after the lock is released.
     */
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        entry(key).playbackPosition = position;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when a file has been given to the entry. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. An unknown key gives CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    /** The folder of the downloaded files. */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** A path in the folder for the URL's file: its last segment, after a mark of the whole URL. */
    public String createFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix keeps URLs with the same last segment apart, though two URLs can share a
        // hash. toHexString never yields a minus sign.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the name is kept. The folder is always getDirectory(), so a path elsewhere is read
        // back in that folder.
        entry(key).fileName = new File(path).getName();
    }

    /** The full path of the entry's file, or "". */
    public synchronized String getFilePath(String key) {
        return pathOf(items.get(key));
    }

    private String pathOf(CacheItem item) {
        return item != null && item.fileName != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** The path of the entry's file when it is downloaded and on disk, or "". */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        String path = pathOf(item);
        // Needs both the flag and the file. A flagged entry whose file was deleted gives "".
        return item != null && item.downloaded && new File(path).isFile() ? path : "";
    }

    /** The entries as JSON, the least recently used first. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A null fileName leaves the key out of the object, and fromJson reads it back as
            // null.
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName).put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("size", item.size).put("playbackPosition", item.playbackPosition));
        }
        return array.toString();
    }

    /** The map saved in the named file of the app's files. */
    public static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                json.write(buffer, 0, n);
            }
        }
        // UTF-8, as AudioCacheSaver writes it.
        return fromJson(json.toString("UTF-8"), maxSize);
    }

    /** A map of the entries toJson wrote. */
    private static AudioCacheMap fromJson(String json, int maxSize) throws JSONException {
        // Entries go in as the file lists them, the least recently used first, so the order is
        // kept. Past maxSize, the earliest are evicted as they are read and their files deleted.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.entry(object.getString("key"));
            item.fileName = object.optString("fileName", null);
            // An unknown status name throws IllegalArgumentException, not JSONException.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.size = object.getInt("size");
            item.playbackPosition = object.getInt("playbackPosition");
        }
        return map;
    }
}
