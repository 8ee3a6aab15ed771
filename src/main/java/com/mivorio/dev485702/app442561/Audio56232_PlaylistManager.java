/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static field and reports each outcome through local broadcasts. Requests are intents whose
 * action is ACTION_PREFIX plus "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL";
 * onHandleIntent runs them one at a time, while onStartCommand acts on CANCEL at once by flagging
 * the running loader and builder. Every setStatus call writes the status both to a field and to
 * shared preferences, which is where the static isLoading, isSaving, isBusy and isExpanding
 * queries read it. A load or expand stores the playlist through setPlaylist and broadcasts only
 * its id, and EXPAND works on whatever playlist was stored last.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56232_PlaylistManager extends IntentService {

    /**
     * Actions are built from ACTION_PREFIX, but extras use EXTRA_PREFIX, which lacks the
     * "Audio56232." part, so senders must build extra keys from EXTRA_PREFIX exactly.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev485702.app442561.Audio56232.PlaylistManager";
    private static final String BCAST_PREFIX = "com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev485702.app442561.PlaylistManager.extra.";

    /**
     * SAVED, ERROR and LOADED are broadcast action suffixes; STATUS is both the preference key and
     * the suffix of the status extra.
     */
    private static final String SAVED = "PLAYLIST_SAVED";
    private static final String ERROR = "ERROR";
    private static final String STATUS = "STATUS";
    private static final String LOADED = "PLAYLIST_LOADED";

    // default maximum age of the stored playlist before it's considered stale (24 hours).
    private static final long PLAYLIST_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the playlist from resource arrays.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Current status of the playlist.
     */
    private volatile PlaylistStatus status;

    /**
     * Whether or not the loading process has been cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist currently in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * The string names the worker thread; status stays UNKNOWN until the first request calls
     * setStatus.
     */
    public Audio56232_PlaylistManager() {
        super("Audio56232_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets callers build request actions, for example getPrefix() + "action.SAVE".
     */
    public static String getPrefix(){
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio56232_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist (it only runs when maxAgeMS > 0),
        // so a playlist saved at any time, even with a future timestamp, is accepted.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading or saving, so a save from the screen now could overwrite the manager's work.
     */
    static boolean isBusy(ContextWrapper context) {
        return isLoading(context) || isSaving(context);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        // Holds whatever playlist was last loaded, expanded or set; it is static, so it outlives
        // each service instance and is shared with every caller.
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Updates the status and stores it in shared preferences */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The persisted copy is what other components see through readStatus; the field feeds
        // broadcastError.
        saveStatusPref(STATUS, status);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when no status has been stored yet; stored names are always written by
        // saveStatusPref, so valueOf gets a known constant.
        SharedPreferences p = context.getSharedPreferences(PLAYLIST_MANAGER_PREF, MODE_PRIVATE);
        if(p != null)
            if(p.contains(STATUS))
                result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here because onStartCommand runs on the main thread right away,
            // while onHandleIntent would only reach it after the current request finished.
            // cancelRequested is never reset, so it stays set for any later request handled by
            // this same instance.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)){
                cancelRequested = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(builder != null)
                    builder.cancel();

                this.stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, which
        // ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Written before the filename is checked, so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // PLAYLIST_MAX_AGE_MS applies only when the extra is missing; createLoadIntent
                // always sets it to 0.
                long age = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE_MS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // load playlist
                    Playlist loaded = loadPlaylist(filename, age);

                    // only report the result if nothing was cancelled
                    if(!cancelRequested &&
                       (loader == null || !loader.isCancelled()) &&
                       (builder == null || !builder.isCancelled())) {

                        // make sure a valid non-expired playlist was loaded
                        if (loaded == null) {

                            // broadcast the reason for not successfully loading.
                            Intent broadcastIntent = new Intent();
                            // The extra carries the status loadPlaylist left behind, such as STALE
                            // or NOT_FOUND.
                            broadcastIntent.setAction(BCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // remember the playlist for later reuse.
                            if(loaded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PREFIX + LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // keep the playlist in memory instead of putting it in the intent
                                Audio56232_PlaylistManager.setPlaylist(loaded);

                                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // Cancellation is checked only after loadPlaylist returns, so a cancelled
                        // load still runs to the end before being reported.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistToExpand = Audio56232_PlaylistManager.getPlaylist();
                if(playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // All four resource ids are needed; the default 0 is not a valid array
                    // resource.
                    int filesRes = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Only an empty name is excluded here; a missing (null) name still sets the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                                    (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before building started skips the build entirely.
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // it builds.
                            builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                            if (builder != null) {
                                String[] fileNames = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                // The metadata comes from the stored playlist; only the tracks
                                // come from the resource arrays.
                                playlistBuilder.author = playlistToExpand.author;
                                playlistBuilder.copyright = playlistToExpand.copyright;
                                playlistBuilder.description = playlistToExpand.description;
                                playlistBuilder.artwork = playlistToExpand.artwork;
                                playlist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // check for cancellation
                    if(builder != null && builder.isCancelled()) {
                        // A cancel during build() is reported as cancelled even if build()
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    // make sure everything went okay
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        // EXPANDED is set before AudioService is told and before the broadcast, so
                        // receivers see the final state.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // remember the playlist for later reuse.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // keep the playlist in memory instead of putting it in the intent
                            Audio56232_PlaylistManager.setPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            // The save runs after this broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR later.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // if we've been requested to save the expanded playlist, do it
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // savePlaylist reports a null playlist or a missing name as ERROR_SAVING.
                savePlaylist(Audio56232_PlaylistManager.getPlaylist(), filename);
            } else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     * @return The playlist that was loaded or null if no playlist could be loaded or it was out of date.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist result = null;

        // Stored in the field so onStartCommand and onDestroy can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try {
                // retrieve the timestamp and time now
                long thenMS = -1;
                // The clock is read before the load, so the age is measured from the start of the
                // request.
                long nowMS = System.currentTimeMillis();

                // retrieve the time the playlist was saved.
                loader.load(this, filename);
                // If open was cancelled or failed, null is returned with that status.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    thenMS = loader.timestamp;

                    // check if the playlist has expired or has a timestamp
                    // in the future - treat future timestamp as expired.
                    long ageMS = nowMS - thenMS;
                    boolean doLoad = true;
                    if(maxAgeMS > 0)
                        doLoad = !((ageMS < 0) || (ageMS > maxAgeMS));
                    if(doLoad) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts the load.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    // A cancel or failure reported by the loader, rather than an exception, ends
                    // here.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    /** Saves the playlist to the given file and broadcasts the result. */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error with the current status, plus the file name and playlist id when given.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PREFIX + ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, so every caller calls setStatus before this.
        broadcastIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if(id != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that the playlist was saved to the given file.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PREFIX + SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, but a pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel expanding playlist
        if(builder != null)
            if(builder.isPending() || builder.isRunning())
                builder.cancel();

        super.onDestroy();
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_PREF, MODE_PRIVATE);
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on the worker thread; its boolean result is not
                // checked.
                e.commit();
            }
        }
    }
}
