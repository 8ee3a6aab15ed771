/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Load, expand and save requests arrive
 * as intents and are dispatched from onHandleIntent; a cancel is caught earlier in onStartCommand,
 * on the main thread, where it flags the loader and expander that the worker checks. The loaded or
 * expanded playlist lives in a static field that other components read through getPlaylist. Every
 * status change is also written to SharedPreferences, so static helpers such as isBusy can report
 * progress without a reference to the running service.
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

public class Audio58893_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev485702.app442561.PlaylistManager.";

	// Operations:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Broadcast message signals:
	public  static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public  static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public  static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras:
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context ctx, String fileName) {
		// Create intent that loads the current playlist.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, ctx, Audio58893_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a playlist file of any
		// age is accepted.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return serviceIntent;
	}

	public Audio58893_PlaylistManager() {
		super("Audio58893_PlaylistManager");
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	// Set by a cancel request; loading and expanding are abandoned once this is true.
	private volatile boolean cancelRequested;
	/**
	 * Static so that it outlives each service instance; getPlaylist, setPlaylist, the load path
	 * and the expand path all share this one reference.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	private void handleLoadAction(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
		// Checked after the load returns because a cancel can arrive on the main thread while the
		// load is running; a cancelled load sends ACTION_ERROR rather than a loaded or not-loaded
		// broadcast.
		if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, /*playlistId*/null);
		} else {
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so listeners that read
					// getPlaylist() after this broadcast see the new one.
					currentPlaylist = newPlaylist;
					intent.putExtra(EXTRA_FILENAME, fileName);
					intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(intent); // Tell audio service and activity that playlist has loaded.
				}
			} else {
				// Playlist could not be loaded for some specific reason.
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
				// why no playlist was produced.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(intent); // Tell audio service and activity that playlist has not loaded.
			}
		}
	}

	private void handleSaveAction(Playlist playlist, String fileName) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(playlist, fileName);
	}

	private void handleExpandAction(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist newPlaylist = null;
		// Works on a snapshot, so a concurrent setPlaylist does not change which playlist
		// is expanded.
		Playlist playlistToExpand = currentPlaylist;
		if (playlistToExpand == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(/*fileName*/null, /*playlistId*/null);
			return;
		}
		String playlistId = playlistToExpand.id;
		// Get content:
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Saving after expansion requires both the flag and a non-empty file name; savePlaylist
		// still rejects a null name with ERROR_SAVING.
		boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		if (cancelRequested) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(/*fileName*/null, playlistToExpand.id);
			return;
		} else if (playlistToExpand != null) { // Expand currently-loaded playlist.
			Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// Settings are copied from the source playlist so the expanded one keeps its
					// path, master title and description and artist-title parsing.
					expander.httpPath = playlistToExpand.httpPath;
					expander.titleMaster = playlistToExpand.titleMaster;
					expander.descriptionMaster = playlistToExpand.descriptionMaster;
					expander.parseArtistTitle = playlistToExpand.parseArtistTitle;
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// Checked after build because onStartCommand can cancel the expander while addTracks is
		// running on this thread.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(/*fileName*/null, playlistId);
			return;
		}
		if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is notified before currentPlaylist is replaced and the broadcast is
			// sent.
			AudioService.onPlaylistExpanded(newPlaylist);
			if (newPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				localBroadcastManager.sendBroadcast(broadcastIntent); // Tell audio service that the current (expanded) playlist has changed.
			}
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, fileName);
			}
		} else { // newPlaylist == null
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(/*fileName*/null, playlistId);
		}
	}

	/**
	 * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND,
	 * ERROR_LOADING or CANCELLED_LOADING; handleLoadAction turns that result into the matching
	 * broadcast. The loader is kept in a field so that a cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;
		PlaylistStatus loadStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long deltaTime = currentTime - loader.timestamp;
					// Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days old give
					// deltaTime 172,800,000, which is larger than the limit, so the result is
					// STALE. A timestamp in the future gives a negative deltaTime and is also
					// STALE.
					if (maxAgeMillis > 0 && (deltaTime < 0 || deltaTime > maxAgeMillis)) { // Don't regard it as fresh if its date is in the future.
						loadStatus = PlaylistStatus.STALE;
						newPlaylist = null;
						setStatus(loadStatus);
						return newPlaylist;
					}
					newPlaylist = loader.getPlaylist(this);
					loadStatus = PlaylistStatus.FRESH;
					setStatus(loadStatus);
					// AudioService hears of the new playlist here, before handleLoadAction stores
					// it in currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(newPlaylist);
					return newPlaylist;
				}
				// A cancelled or failed load returns null with its own status.
				loadStatus = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			newPlaylist = null;
			setStatus(loadStatus);
		}
		return newPlaylist;
	}

	/**
	 * Used both by save requests and after an expand; a null playlist or an empty or null file
	 * name fails at once with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save also goes through the loader field, and onDestroy skips cancelling it while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Each status change is committed to preferences synchronously, so the readStatus helpers
		// see it before any broadcast that follows.
		storeStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent); // Update activity list-title with latest-saved-playlist filename.
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR); // Used in case of cancel/error/etc.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev485702.app442561.Audio58893.PlaylistManager";
	/**
	 * Reads the persisted status, so it works from any component that has a context and does not
	 * need the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		// EXPANDING counts as loading because an expand replaces the current playlist.
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		// EXPANDING also counts as saving because an expand can end by saving when
		// SAVE_AFTER_EXPANDING is set.
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loading or saving, so a save from the screen now could overwrite the manager's work.
	 */
	static boolean isBusy(ContextWrapper context) {
		return isLoading(context) || isSaving(context);
	}

	/**
	 * Replaces the shared playlist directly; an expand already in progress keeps working on its
	 * own snapshot.
	 */
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String key = "STATUS";
			// Returns UNKNOWN until the first status is stored; stored values always come from
			// name() in storeStatus, so valueOf can map them back.
			if (prefs != null && prefs.contains(key))
				ps = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString(key, value.name());
			edit.commit();
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// otherwise a pending or running load or expand is cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit is one day; createLoadIntent always passes 0,
				// which turns the check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A load without a file name ends in ERROR_LOADING before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, /*playlistId*/null);
				} else {
					handleLoadAction(fileName, maxAgeMillis);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpandAction(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is shared at the moment this intent is processed, not at
				// the moment it was sent.
				handleSaveAction(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercepted here on the main thread because onHandleIntent handles intents one at a
		// time; a cancel placed in that queue would run only after the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
