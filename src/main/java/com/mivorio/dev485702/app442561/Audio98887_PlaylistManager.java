/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. onHandleIntent dispatches each action on the
 * worker thread. It keeps the current playlist in a static field and reports results through local
 * broadcasts that carry status, filename and playlist ID extras. Each status change goes through
 * setStatus, which also writes the status to private SharedPreferences, so the static isLoading,
 * isSaving and similar checks can read it from other components. CANCEL is intercepted in
 * onStartCommand, which sets a flag and cancels the active loader or builder.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev485702.app442561.Playlist.PlaylistBuilder;
import com.mivorio.dev485702.app442561.Playlist.PlaylistLoader;
import com.mivorio.dev485702.app442561.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio98887_PlaylistManager extends IntentService
{
	private static final String ACTION_EXPAND =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev485702.app442561.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Every action and broadcast name above starts with this prefix, but the extra keys do not;
	 * getPrefix hands it out.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted status, stored under the STATUS key as the enum
	 * constant's name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
		"com.mivorio.dev485702.app442561.Audio98887.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	/**
	 * Equals 86,400,000; onHandleIntent uses it as the maximum age when a LOAD intent has no
	 * max-age extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;    // milliseconds * seconds * minutes * hours

	/**
	 * Static, so getPlaylist and setPlaylist share one playlist across service instances in the
	 * same process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile for the same reason: onStartCommand and onDestroy read these on the main thread
	 * while the worker thread replaces them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio98887_PlaylistManager()
	{
		super("Audio98887_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a successfully read file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio98887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
			0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without cancel or failure and passed the
	 * age check; every path that reaches the end sets a status that onHandleIntent later reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		try
		{
			long startTime = System.currentTimeMillis();
			loader = new PlaylistLoader();
			if (loader != null)
			{
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					//	Playlist is fresh if its age is less than the maximum accepted age
					long age = startTime - loader.timestamp;
					// A load that is cancelled, has failed or is stale returns null, and the
					// caller then broadcasts PLAYLIST_NOT_LOADED with the status set here.
					if (maxAgeMillis <= 0
							||    // if there's no maximum age we don't care if it's fresh or stale
							(age >= 0 && age <= maxAgeMillis))
					{
						// Example: with maxAgeMillis 86,400,000 and a file timestamped two hours
						// before startTime, age is 7,200,000 and the playlist is taken; a
						// timestamp later than startTime gives a negative age and counts as stale.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is given the playlist here, before onHandleIntent stores it
						// and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because it is a subclass; a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename; success sends PLAYLIST_SAVED
	 * and returns early, while bad input or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, so onStartCommand's cancel
			// reaches it, while onDestroy leaves it alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes the preference synchronously, so the new status is readable through readStatus
	 * by the time setStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(PLAYLIST_MANAGER_PREFS_STATUS, status);
	}

	//	Reader functions that let other components query the playlist manager
	static Playlist getPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Gives UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so isBusy is true for the whole
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loading or saving, so a save from the screen now could overwrite the manager's work.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		return isLoading(context) || isSaving(context);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void putStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Every broadcast helper uses broadcastManager, and IntentService calls onHandleIntent only
	 * after onCreate has run.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//	Cancel an unfinished load, but never a save that is already under way.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly, the same way onStartCommand
			// does.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on a single worker thread, one intent at a time, so queued
		// actions run in the order received.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so a missing filename still
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day; the explicit 0 from createLoadIntent means no
				// limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns because a CANCEL can arrive
					// mid-load; CANCELLED_LOADING then replaces whatever status loadPlaylist set.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getPlaylist see the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra is the one loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), letting receivers tell these cases apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expanding always works on the currently loaded playlist; with none, the result
				// is ERROR_EXPANDING with neither filename nor ID.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each of the four IDs must name a string array resource, since all four are
					// passed to getStringArray; a missing extra gives 0.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which passes the empty-string test, so
					// with the flag set the later save reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder keeps the original ID and name, so the expanded playlist
							// is broadcast under the same playlist ID.
							expander = new PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								PlaylistBuilder builder = expander;
								//	Carry the original playlist's properties over to the expanded one
								builder.description = playlist.description;
								builder.artwork = playlist.artwork;
								builder.author = playlist.author;
								builder.settings = playlist.settings;
								expanded = builder.addTracks(
										files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
					// Checked after building because onStartCommand can cancel the builder while
					// addTracks or build is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the
						// static one and before the broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving runs within this same intent after the EXPANDED broadcast,
							// moving the status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no playlist loaded, savePlaylist reports ERROR_SAVING through the error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the work in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
