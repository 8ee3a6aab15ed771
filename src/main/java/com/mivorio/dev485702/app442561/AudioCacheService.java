/*
 * Tracks downloaded audio items in AudioCacheMap instances keyed by a cache file name, and runs
 * the downloading, saving, loading and merging of those maps through the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. It follows their progress
 * through four local broadcast receivers registered in onCreate. Requests come in either as start
 * intents handled by onStartCommand or as direct AudioCacheApi calls through the binder, and both
 * act on currentCache, the map for currentFileName. A static registry lets the saver and loader be
 * handed only a file name while the map lives under that name. Unsaved work is tracked by
 * comparing lastActivityTime with lastSaveTime, and when the count of running downloads drops to
 * zero, pending changes are saved and the foreground notification is removed.
 */
package com.mivorio.dev485702.app442561;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. Every callback, including the receivers, mutates
 * the same plain fields, which the local broadcast manager delivers on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The map that every AudioCacheApi call reads or changes. It is null before onCreate and after
     * onDestroy, which is why each public method checks it first.
     */
    private AudioCacheMap currentCache;
    /**
     * Name under which currentCache is registered and saved. While it is empty no file has been
     * chosen, and setCurrentFile then merges the existing items into the first file selected.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose downloads this service started or saw reported as DOWNLOADING. Whenever it
     * empties it is set back to null, so every reader must allow for null.
     */
    private Set<String> pendingUrls;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the save in flight. startSaving refuses a second save of the same name until the
     * saver receiver resets this to an empty string.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. startLoader refuses the same name until the loader receiver
     * clears it on LOADED, CANCELLED or an error.
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the running save ends. Each saver outcome passes it to
     * startLoader, and it is cleared whenever that name does get loaded.
     */
    private String queuedFileName = "";

    /**
     * Number of downloads counted against the foreground notification. It goes up once per queued
     * download and down once per counted completion, cancellation or error, and it is clamped at
     * zero.
     */
    private int activeTaskCount;

    /**
     * Together with lastActivityTime, drives hasUnsavedChanges: work counts as unsaved while the
     * newest activity is later than the start of the last successful save.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    /**
     * When the running save started. Its success marks only the activity up to then as saved.
     */
    private long saveStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raises the count before going foreground, so that each queued download has a decrement to
     * match. Repeated calls reuse the same notification id, so they replace the shown notification
     * rather than adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Process-wide registry of maps by file name, created on first registration. ConcurrentHashMap
     * rejects null keys and values, so a null map removes the entry instead of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores null or empty names. A non-null map replaces any entry under that name, and a null
     * map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a registry not yet created, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Called by a map after it drops an item and tries to delete its file. The result flag tells
     * whether the delete succeeded and chooses between a DELETED broadcast and an error broadcast
     * that carries the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * First constructor argument for every map this service creates, both in onCreate and in
     * selectFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each status change reported by the current map updates lastActivityTime first, so that
     * hasUnsavedChanges becomes true. It then broadcasts STATUS_CHANGE with the status name and
     * the item key, and finally forwards the change to the optional statusListener.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev485702.app442561.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Records in the service's private preferences, under "notfound_" plus the name, that a cache
     * file should not be merged again. apply() writes to disk asynchronously, but the in-memory
     * value is visible to isNotFound at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name never marked. mergeAndDelete uses it
     * to skip files already merged or reported missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return isNotFound;
    }

    /**
     * Every bind returns a new ServiceBinder around this instance, which gives clients direct
     * calls into the AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is fetched first because every receiver registered below depends on
     * it. On API 26 and later the notification channel has to exist before any notification built
     * with the "audio_cache" channel id is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 onward. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a fresh map, so that the
        // calls below always have a real map to work on.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }

        // Attaching cacheListener makes status changes in this map count as activity and go out as
        // broadcasts.
        currentCache.statusListener = cacheListener;

        // Each receiver is registered once here and unregistered in onDestroy. The null checks
        // keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev485702.app442561.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev485702.app442561.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev485702.app442561.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilterSave = new IntentFilter("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.SAVED");
            intentFilterSave.addAction("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.CANCELLED");
            intentFilterSave.addAction("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.ERROR");
            intentFilterSave.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilterSave);
                // Gives the name fields an empty, non-null start, so the equals checks in
                // startSaving and startLoader compare against an empty string.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilterLoad = new IntentFilter("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.LOADED");
            intentFilterLoad.addAction("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilterLoad.addAction("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.CANCELLED");
            intentFilterLoad.addAction("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.ERROR");
            intentFilterLoad.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilterLoad);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilterUpdate = new IntentFilter("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.SAVED");
            intentFilterUpdate.addAction("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilterUpdate.addAction("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.ERROR");
            intentFilterUpdate.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilterUpdate);
            }
        }
    }

    /**
     * The receivers are unregistered first, so replies from tasks still running no longer reach
     * this instance. Because savingFileName has just been reset, the final saveCurrentIfChanged
     * cannot be refused as a duplicate of an earlier save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save only when there is activity newer than the last successful save. Its
        // outcome is not received, because the saver receiver is already gone.
        saveCurrentIfChanged();

        // The map may still sit in the static registry after the service is gone, so its listeners
        // are detached to stop callbacks into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and unknown actions are ignored. START_NOT_STICKY means the system does not recreate the
     * service to redeliver intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.START")) {
            //nop
        } else {
            if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current file. If both are
                // empty, startSaving rejects the empty name and nothing happens.
                if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                    filename = currentFileName;
                }

                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always attempts a save,
                // still subject to the guards in startSaving.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(filename);
                }
            } else {
                if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                    // The same fallback as for saving. A name already being loaded is then refused
                    // by startLoader.
                    if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                        filename = currentFileName;
                    }
                    startLoader(filename);
                } else {
                    if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.SET_ITEM")) {
                        // nop
                    } else {
                        if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD")) {
                            // The result of downloadWithOptions is ignored here. Failures reach
                            // listeners only as broadcasts or as the absence of one.
                            downloadWithOptions(intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT"));
                        } else {
                            if (action.equals("com.mivorio.dev485702.app442561.AudioCache.action.DELETE")) {
                                deleteCachedFile(intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Called when the last counted download ends and again in onDestroy. It saves the current file
     * only if hasUnsavedChanges reports newer activity.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Writes the current map under the current name before setCurrentFile switches away from it.
     * startSaving registers the map as well, so the saver can find it by name.
     */
    private void commitCurrent() {
        registerCacheMap(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * With no registered map, a new map is made and registered and then filled by the loader
     * asynchronously. With a registered map, it adopts that map and rebinds its listeners. Either
     * way the old current map is merged into it when mergeCurrent is set.
     */
    private void selectFile(String filename, boolean mergeCurrent) {
        // A registered map takes priority over creating a new one. This is how a LOADED reply,
        // which calls this method again, picks up the map the loader prepared.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            AudioCacheMap previous = currentCache;
            // No map is registered under this name yet, so a new one is made, and when asked, the
            // items of the previous current map are copied into it.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            if (mergeCurrent && (previous != null)) {
                currentCache.mergeFrom(previous);
            }
            currentCache.statusListener = cacheListener;
            // Registering before the loader starts means a later lookup by this name finds this
            // map. The loader fills it asynchronously and answers through
            // AudioCacheLoaderReceiver.
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            // An adopted map may have listeners bound to another instance or none at all, so both
            // are pointed at this service before it becomes current.
            cacheMap.evictionListener = evictionListener;
            cacheMap.statusListener = cacheListener;
            if (mergeCurrent) {
                // Skips merging when the registered map is already the current one, so a map is
                // never merged into itself.
                if ((currentCache != null) && (cacheMap != currentCache)) {
                    cacheMap.mergeFrom(currentCache);
                }
            }
            currentCache = cacheMap;
        }

        // The name changes only after currentCache is settled, so the name and the map always
        // refer to the same file once this method returns.
        currentFileName = filename;
    }

    /**
     * The comparison is strict. For example, activity at 1000 after a save that started at 1000
     * counts as saved, while activity at 1001 does not.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Created on first use and then reused. Settings made by earlier calls, such as progress and
     * content text, carry into later builds unless overwritten, which is why a new download resets
     * the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Being a set, adding a URL that is already pending leaves a single entry.
     */
    private void addPendingUrl(String itemUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(itemUrl);
    }

    /**
     * Returns false for a null URL and whenever no downloads are pending.
     */
    boolean isPending(String itemUrl) {
        return (pendingUrls != null) && (itemUrl != null) && (pendingUrls.contains(itemUrl));
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved, and a
     * refused save is not retried later. The start time recorded here becomes lastSaveTime only
     * when the saver reports SAVED for this name.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFileName))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, and it locates the map through the
            // registry entry made a few lines above.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Refuses a null or empty name, and also a name already loading. When the name started matches
     * the queued one, the queue entry is cleared, so the saver receiver will not load it a second
     * time.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * setItemSize, setItemSizeAndStatus and setItemStatus only delegate to the current map. They
     * count as activity only through status changes that reach cacheListener.
     */
    @Override
    public void setItemSize(String key, int itemSize) {
        if (currentCache != null) {
            currentCache.setItemSize(key, itemSize);
        }
    }

    @Override
    public void setItemSizeAndStatus(String key, int itemSize, CacheItem.CacheStatus newStatus) {
        if (currentCache != null) {
            currentCache.setItemSizeAndStatus(key, itemSize, newStatus);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus newStatus) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, newStatus);
        }
    }

    /**
     * Sent after a download finishes, both for downloads of the current file and for those written
     * by the updater service.
     */
    void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was needed because the file already exists at the given
     * path.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message. Receivers get the same generic error for
     * failures of a load, a save or a download.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key and a message. It is used when deleting a file fails.
     */
    void broadcastErrorMessage(String key, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.mivorio.dev485702.app442561.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records activity directly, before changing the flag, instead of relying on cacheListener the
     * way the status setters do.
     */
    @Override
    public void setItemFlag(String key, boolean newState) {
        if (currentCache != null) {
            lastActivityTime = System.currentTimeMillis();
            currentCache.setItemFlag(key, newState);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached, or newly queued. Returns false
     * when there is no cache, the URL is empty, or the cache is unavailable. The foreground start
     * and count increment happen only for a download that is queued.
     */
    @Override
    public boolean downloadWithOptions(String itemUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first so that a repeated request for a running download neither starts a second
        // one nor raises the task count again.
        if (isPending(itemUrl)) {
            return true;
        }

        if (currentCache != null) {
            if ((itemUrl != null) && (itemUrl.length() > 0)) {
                // With overwrite set, any existing entry is ignored and a fresh download is queued
                // under a newly created path.
                if (!overwrite) {
                    if (currentCache.hasFile(itemUrl)) {
                        String path = currentCache.getFilePath(itemUrl);
                        File file = new File(path);
                        // An entry alone is not enough to reuse the download; the file must still
                        // exist on disk. If it is gone, control falls through and queues a new
                        // download.
                        if (file.exists()) {
                            currentCache.setItemStatus(itemUrl, CacheItem.CacheStatus.READY);
                            broadcastAlreadyInCache(itemUrl, path);
                            return true;
                        }
                    }
                }

                // When the cache is unavailable, nothing is queued and false is returned.
                if (CacheSettings.isCacheAvailable()) {
                    // Going foreground raises activeTaskCount. This increment is matched by the
                    // decrement when the downloader or updater later reports this URL.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    currentCache.setItemStatus(itemUrl, CacheItem.CacheStatus.QUEUED);
                    File cacheDir = new File(currentCache.getDirectory());
                    // Makes sure the map's directory exists before the downloader writes into it.
                    // The mkdirs result is ignored.
                    cacheDir.mkdirs();
                    // The new path is stored in the map and then read back as TO_PATH, so the
                    // downloader writes exactly where the map expects the file.
                    String newPath = currentCache.createFilePath(itemUrl);
                    currentCache.setFilePath(itemUrl, newPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", itemUrl);
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.TO_PATH", currentCache.getFilePath(itemUrl));
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", autoPlay);
                    // Stamps the download with the file that is current now. On completion the
                    // receiver compares this stamp with currentFileName to decide whether to
                    // update the current map or hand the result to the updater.
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader always receives OVERWRITE as false. The overwrite argument
                    // only decides whether an existing cached file is reused above.
                    downloadIntent.putExtra("com.mivorio.dev485702.app442561.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");

                    downloadIntent.putStringArrayListExtra("com.mivorio.dev485702.app442561.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    startService(downloadIntent);
                    // Marking the URL pending is what later makes its completion, cancellation or
                    // error decrement activeTaskCount.
                    addPendingUrl(itemUrl);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles downloader broadcasts. An event is applied to currentCache when it was stamped with
     * the current file name or when its URL is already an item of the current map. Completed
     * downloads for other files are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.AUDIO_CACHE_FILENAME");
            // Compares the stamp carried by the download with the file that is current at the
            // moment of delivery. If the user has switched files since the download started, this
            // is false.
            boolean isCurrentFile = (filename != null) && (filename.equals(currentFileName));

            if ("com.mivorio.dev485702.app442561.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentFile) || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.TO_PATH");

                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URL here also covers downloads that were not queued through
                        // downloadWithOptions, so their later outcome is counted too.
                        addPendingUrl(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev485702.app442561.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.mivorio.dev485702.app442561.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentFile) || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.TO_PATH");

                        // The flag is set before the status, so a listener reacting to the
                        // DOWNLOADED status already sees the flag as true.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A pending intent whose creator has cancelled it throws
                                    // CanceledException, and that exception is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URL leaves pendingUrls, because isPending would
                        // return false afterwards.
                        boolean countTask = isCurrentFile || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads queued the count is 2. The first
                        // completion brings it to 1 and keeps the notification; the second brings
                        // it to 0, saves unsaved changes and removes the notification with
                        // stopForeground(true).
                        if (countTask) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                // The count is clamped so that a surplus decrement, for instance
                                // from a current-file download never counted here, cannot leave it
                                // negative.
                                activeTaskCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentFile) {
                        // All three values must be non-empty. The original extras, including
                        // AUTOPLAY and AUTOPLAY_INTENT, are copied, so the updater can hand them
                        // back in its SAVED reply. A download whose URL is also in the current map
                        // updates both the current map and the updater.
                        String toPath = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                            Intent updateIntent = new Intent("com.mivorio.dev485702.app442561.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev485702.app442561.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev485702.app442561.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev485702.app442561.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if ((isCurrentFile) || (currentCache.hasItem(fromUri))) {
                            long progressBytes = intent.getLongExtra("com.mivorio.dev485702.app442561.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.mivorio.dev485702.app442561.extra.TOTAL_BYTES", 0);

                            String toPath = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.TO_PATH");
                            // Shows only the last path segment. For example, "/cache/a/song.mp3"
                            // gives "song.mp3", a path with no '/' falls back to the last '\\',
                            // and a path with neither separator is shown whole.
                            String filePart = "";
                            if (toPath != null) {
                                int lastSlashPosition = toPath.lastIndexOf('/');
                                if (lastSlashPosition < 0) {
                                    lastSlashPosition = toPath.lastIndexOf('\\');
                                }
                                if (lastSlashPosition >= 0) {
                                    filePart = toPath.substring(lastSlashPosition + 1);
                                } else {
                                    filePart = toPath;
                                }
                            }

                            // The long byte counts are cast to int for the progress bar, so counts
                            // above Integer.MAX_VALUE wrap around.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(filePart)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();

                            // Posted under the same id as the foreground notification, so it
                            // updates that notification in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    if ("com.mivorio.dev485702.app442561.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI");
                        if ((fromUri != null) && (fromUri.length() > 0)) {
                            if ((isCurrentFile) || (currentCache.hasItem(fromUri))) {
                                // The status is updated for any matching item. The task count
                                // drops only when the download was counted, which means it belongs
                                // to the current file or is pending.
                                currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                                // The same counting rule as for DOWNLOADED: removing the URL from
                                // pendingUrls and decrementing go together, and the last one out
                                // saves and leaves the foreground.
                                if (isCurrentFile || isPending(fromUri)) {
                                    if (pendingUrls != null) {
                                        pendingUrls.remove(fromUri);
                                        if (pendingUrls.isEmpty()) {
                                            pendingUrls = null;
                                        }
                                    }
                                    activeTaskCount--;
                                    if (activeTaskCount <= 0) {
                                        activeTaskCount = 0;
                                        saveCurrentIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        if ("com.mivorio.dev485702.app442561.FileDownloader.broadcast.ERROR".equals(action)) {
                            String fromUri = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FROM_URI");
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if ((isCurrentFile) || (currentCache.hasItem(fromUri))) {
                                    currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                                    // A non-empty message is forwarded together with the URL as
                                    // FILE. Without one, the generic error broadcast is sent
                                    // instead.
                                    String errorMessage = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE");
                                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE", errorMessage);
                                        broadcastIntent.putExtra("com.mivorio.dev485702.app442561.extra.FILE", fromUri);
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                    } else {
                                        broadcastError();
                                    }

                                    if (isCurrentFile || isPending(fromUri)) {
                                        if (pendingUrls != null) {
                                            pendingUrls.remove(fromUri);
                                            if (pendingUrls.isEmpty()) {
                                                pendingUrls = null;
                                            }
                                        }
                                        activeTaskCount--;
                                        if (activeTaskCount <= 0) {
                                            activeTaskCount = 0;
                                            saveCurrentIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Only a reply for the name in savingFileName is honoured. Every
     * honoured outcome clears that name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Marks everything up to the start of the save as saved. Activity recorded
                    // after the save started still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Listeners receive SAVED only after lastSaveTime has been updated, so a check
                    // of unsaved changes made from that broadcast already reflects the save.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev485702.app442561.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets the next startSaving for this file go through.
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else {
                if ("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and the next saveCurrentIfChanged saves them.
                    if ((filename != null) && (filename.equals(savingFileName))) {
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                } else {
                    if ("com.mivorio.dev485702.app442561.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                        // As with a cancellation, a failed save does not advance lastSaveTime and
                        // reports only the generic error.
                        if ((filename != null) && (filename.equals(savingFileName))) {
                            broadcastError();
                            savingFileName = "";
                            if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                                startLoader(queuedFileName);
                                queuedFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for two kinds of request. Normal loads started by startLoader are
     * matched against loadingFileName or currentFileName. Merge requests from mergeAndDelete carry
     * MERGE_AND_DELETE and bypass those names.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge applies only to a file other than the current one that has a map
                    // registered under its name. Merge replies never touch loadingFileName.
                    if (intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        if ((filename.length() > 0) && (!filename.equals(currentFileName))) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.evictionListener = evictionListener;
                                cacheMap.statusListener = cacheListener;
                                if ((cacheMap != currentCache) && (currentCache != null)) {
                                    // The current items are copied into the loaded map, and that
                                    // map then replaces currentCache. The result is re-registered
                                    // under the current file's name, so the merged data is saved
                                    // under the current name.
                                    cacheMap.mergeFrom(currentCache);
                                }
                                currentCache = cacheMap;
                                registerCacheMap(currentFileName, currentCache);

                                // The merged-in file is looked up in the app's private files
                                // directory, and it is deleted in the background only if it exists
                                // there. The outcome of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // nop
                                        }
                                    }).execute(path);
                                }

                                // The name is flagged so that mergeAndDelete will not request it
                                // again, and its registry entry is dropped because its items now
                                // live in the current map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Setting the activity time makes the merged result count as unsaved,
                            // so the next saveCurrentIfChanged writes it out.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file that is no longer current is ignored and
                        // leaves loadingFileName unchanged.
                        if (filename.equals(currentFileName)) {
                            // Adopts the map now registered under this name. If that map is not
                            // the current object, the items added while loading are merged into
                            // it.
                            selectFile(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after the map has been adopted and announced, which
                            // lets a later startLoader for this name proceed.
                            loadingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                } else {
                    if ("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                        // A missing file in a merge request is flagged so it is never retried. A
                        // missing file in a normal load is reported as an error, but only when it
                        // matches the running load.
                        if (intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.MERGE_AND_DELETE", false)) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ((filename != null) && (filename.equals(loadingFileName))) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    } else {
                        if ("com.mivorio.dev485702.app442561.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.FILENAME");
                            // Errors from merge requests are ignored and leave no flag behind, so
                            // a later mergeAndDelete can try the same file again.
                            if (!intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.MERGE_AND_DELETE", false)) {
                                if ((filename != null) && (filename.equals(loadingFileName))) {
                                    broadcastError();
                                    loadingFileName = "";
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles replies from the updater, which records downloads made for cache files other than
     * the current one. Those downloads are still counted against activeTaskCount when they are in
     * pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.PATH");

                    // Autoplay starts on the updater's confirmation. In this case it was skipped
                    // when the downloader first reported, because the URL did not belong to the
                    // current file.
                    if (intent.getBooleanExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Whether or not the key is pending, DOWNLOADED is broadcast. Only pending
                    // keys free a task and can end the foreground state.
                    boolean countTask = isPending(key);

                    if (countTask) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else {
                if ("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        // Cancellations and errors from the updater only release the task count
                        // for pending keys. No status or error broadcast is sent for them.
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.mivorio.dev485702.app442561.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.KEY");
                        if ((key != null) && (key.length() > 0)) {
                            if (isPending(key)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                activeTaskCount--;
                                if (activeTaskCount <= 0) {
                                    activeTaskCount = 0;
                                    saveCurrentIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A plain download: an existing file is reused, there is no autoplay and no pending intent.
     */
    @Override
    public boolean downloadFile(String itemUrl) {
        return downloadWithOptions(itemUrl, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The status change comes back later
     * through the downloader's CANCELLED broadcast, not from this call.
     */
    @Override
    public void cancelDownload(String itemUrl) {
        if (currentCache != null) {
            if ((itemUrl != null) && (itemUrl.length() > 0)) {
                CacheItem.CacheStatus status = currentCache.getStatus(itemUrl);
                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev485702.app442561.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", itemUrl);
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the current map has a file entry for the URL, even if the path is
     * empty or the background delete later fails. Returns false when there is no map, the URL is
     * empty, the cache is unavailable or no file is recorded.
     */
    @Override
    public boolean deleteCachedFile(final String itemUrl) {
        if (currentCache != null) {
            if ((itemUrl != null) && (itemUrl.length() > 0)) {
                if (CacheSettings.isCacheAvailable()) {
                    if (currentCache.hasFile(itemUrl)) {
                        final String path = currentCache.getFilePath(itemUrl);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                final AudioCacheMap cacheMap = currentCache;
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        // This runs after the delete task finishes, and by then
                                        // currentCache may have changed or been set to null, so
                                        // the map the file was deleted from is updated.
                                        if (result) {
                                            cacheMap.setItemFlag(itemUrl, false);
                                            cacheMap.setItemStatus(itemUrl, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(itemUrl, path);
                                        } else {
                                            broadcastErrorMessage(itemUrl, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                // The delete runs in the background, and this method returns
                                // before it completes.
                                deleteTask.execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                currentCache.setItemFlag(itemUrl, false);
                                currentCache.setItemStatus(itemUrl, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * With no current map, returns CacheItem.empty() rather than null.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }

        return false;
    }

    /**
     * With no current map, hasItem and hasFile return false, while getFilePath and getCachedPath
     * below return an empty string.
     */
    @Override
    public boolean hasFile(String key) {
        if (currentCache != null) {
            return currentCache.hasFile(key);
        }

        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getCachedPath(key);
        }

        return "";
    }

    @Override
    public void setPlaybackPosition(String key, int position) {
        if (currentCache != null) {
            currentCache.setPlaybackPosition(key, position);
        }
    }

    /**
     * Joins the name onto the current map's directory, which is the empty string when there is no
     * map.
     */
    @Override
    public String getCachedFilePath(String fileName) {
        return new File(getCurrentDirectory(), fileName).getPath();
    }

    @Override
    public String getCurrentDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Setting the same name again does nothing. The first name chosen takes over the items
     * collected so far. Any later switch first saves the current file, then selects the new one
     * without merging. With no current map, the new file is selected directly.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    selectFile(filename, true);
                    return;
                }

                // Registers and saves the outgoing map under its own name before selectFile
                // replaces currentCache.
                commitCurrent();
            }
            selectFile(filename, false);
        }
    }

    /**
     * Ignores empty names, names flagged as not found, and the current file. The loader is started
     * directly rather than through startLoader, so loadingFileName stays unchanged, and the reply
     * is handled by the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
     */
    @Override
    public void mergeAndDelete(String filename) {
        if ((filename.length() > 0) && !isNotFound(AudioCacheService.this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}
