/*
 * Runs one playlist screen. It builds or loads the playlist, binds to the playback service and to
 * the cache service, and keeps the control bar (seek bar, times, title, play and pause buttons,
 * shuffle and repeat indicators) in step with the local broadcasts those services send. A loaded
 * playlist comes from the playlist manager through a static hand-off plus a broadcast. It is
 * stored in the playlist field, pushed to the list adapter by refreshPlaylistView and to the
 * service by assignPlaylist or setPlaylist. onStart binds both services and registers four
 * receivers, and onStop undoes all of it and cancels the cache sync task, so service callbacks act
 * between those two calls. Row context menus lead to ringtone setting (through a settings-write
 * step, a storage-permission step, then SetRingtoneService), sharing, cache actions, and a
 * track-info dialog filled by background tasks that post their results back through the handler.
 */
package com.mivorio.dev485702.app442561;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * and the adapter rows call straight into onClick, onItemClick and onCreateItemContextMenu below.
 */
public class Audio58893 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * One file name is used for the manager's load, save and expand requests and for the reload
     * intent built for download-then-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio58893_playlist.json";

    /**
     * Values 1 to 3 serve as runtime-permission request codes, are held in pendingPermRequest
     * while a request is open, and each maps to one RingtoneManager type in
     * requestRingtonePermission and onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen and matched in
     * onActivityResult; it is not sent with a runtime permission request.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    private static boolean visiblePlayerControls = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether parent navigation applies.
     */
    private static MivorioActivity.ReachabilityChecker parentNavigation = new MivorioActivity.ReachabilityChecker();

    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver, and the share
     * actions use it to get a fallback title.
     */
    int activityIndex = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and set back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means no ringtone request is open. This field and pendingTrackIndex carry the request
     * code and row position across the rationale dialog, the system permission prompt or the
     * settings screen; each path that ends the request resets both to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Defaults to STREAM and is read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the shown text
     * instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * normalColor tints the transport buttons, title and times; accentColor tints the shuffle and
     * repeat indicators when they are off. Both start equal and are recomputed by
     * applyToolbarColors.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Holds the last text passed to setTrackTitle, even before the title view exists. Several
     * paths compare it with the no_track string to decide whether to overwrite the title, and it
     * is saved in the instance state.
     */
    private String statusText;

    /**
     * True when showRefreshItem ran before the options menu existed; onCreateOptionsMenu then
     * calls showRefreshItem again so the spinner appears once the item exists.
     */
    private boolean refreshPending;
    /**
     * True while the playlist is expandable; it decides whether onCreateOptionsMenu keeps the
     * refresh item or removes it.
     */
    private boolean needsRefresh;

    /**
     * The track-info fields below are filled by showTrackInfo and InfoListener, read by
     * onPrepareDialog for dialog 2, and saved in the instance state so the dialog can be filled
     * again after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), cleared when a lookup
     * finishes, fails or is cancelled, and saved as a parcelable so a recreated screen still has
     * the track to look up.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask currentTask;
    /**
     * isNewTrackInfo compares a stream URI with this value and skips the network lookup on a
     * match. Volatile because it is read and written from different threads; it is saved under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the info dialog: captured in onSaveInstanceState, applied again by a posted
     * scrollTo in onPrepareDialog, and set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;

    /**
     * The screen's own playlist. It can be a different object from the one the service holds;
     * isPlayingCurrentPlaylist and the receivers compare the two with isSamePlaylist, not by
     * reference.
     */
    private Playlist playlist;
    /**
     * Decided in onCreate by Playlist.isExpandable. It selects loading through the manager instead
     * of building from resources, allows a save in onStop and reloads ads in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played as soon as both playlist and service are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Row to play on arrival, taken from the AutoPlayTrack intent extra; -1 means none. It takes
     * priority over pendingAutoPlay and is consumed by whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; showRefreshItem and hideRefreshItem check it before touching the action view.
     */
    private MenuItem refreshItem;

    /**
     * Last window color from onToolbarSwatchReady, used as the control bar background.
     */
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop. Together they stop onStart from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * cacheBound and cacheService are set in cacheConnection.onServiceConnected; onStop clears
     * both after unbinding. Code that uses the cache falls back to starting AudioCacheService with
     * an intent when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheService;
    private AudioCacheApi pendingLoader;

    /**
     * Only the newest sync task is kept here, which is the one onStop can cancel.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so the
     * runnables that lookup callbacks post here run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each run of the blink runnable flips the elapsed-time label between visible and invisible,
     * which is how a paused track is shown; stopBlink sets the label visible again.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // The label is looked up lazily by setElapsedTimeText, so a blink tick that comes
            // before the first time update does nothing.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binding callbacks for the playback service; they sync the controls and the playlist with
     * whatever the service is already doing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its reference gives the service object; code
            // that follows checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Controls are refreshed before the playlist sync, so they show what the service is
            // doing even when it plays a different list.
            refreshPlayerControls();

            // On reconnect while paused on this list, the blinking elapsed time comes back.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service already holds a non-empty list that isSamePlaylist matches, the
            // screen adopts the service's object so both share one current index and order. If the
            // service holds a different non-empty list, the screen changes nothing and that list
            // keeps playing.
            if (playlist != null && audioService != null) {
                // Has a playlist already been loaded on service startup?
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // See if we need to switch playlists
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        // playerType 0 is written each time this screen hands a playlist to the
                        // service.
                        audioService.playerType = 0;
                        // Handing a list over must not start playback by itself; playback starts
                        // only through playTrack or the play button.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // No, assign it one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayIndex wins over pendingAutoPlay, and both are cleared here so a later
                // reconnect does not start the track again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are drawn from the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the playback connection; the cache service comes from the
            // binder's reference.
            cacheService = (AudioCacheApi) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The cache switches to the shared file and then merges in the entries of the screen's
            // own file, which mergeAndDelete also removes.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio58893_cache.dat");
            // A sync follows the merge so the list rows reflect the merged records.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection it belongs to.
            pendingLoader = null;
        }
    };

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Ticks stop once the seek bar has been dropped, as onStop does, or while there is no
            // service.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service cannot report one; the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setElapsedTimeText(
                            TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setElapsedTimeText("0:00");
                }

                // The ticker posts itself again every 1000 ms only while the service reports
                // playing, so a pause or stop ends the chain; refreshPlayerControls starts a new
                // one.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * No-argument constructor; the instance is created and registered in onStart.
         */
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a list other than this screen's, so
            // this screen never shows another list's state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra must name a PlaybackState constant; Enum.valueOf throws on an
            // unknown name and on null.
            if ("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.STATE");
                intent.getIntExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing counts as playing for the buttons, and the bar restarts at 0:00 for
                // the new track.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setElapsedTimeText("0:00");
                    break;
                // On stop the title is cleared only when it shows something other than the
                // no_track text; the no_track text stays as it is.
                case Stopped:
                    resetElapsedTime();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // A full refresh reads the duration, sets the seek bar maximum and restarts the
                // progress ticker.
                case Playing:
                    refreshPlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused hands the play button back and starts the blinking elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the rows' play-state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev485702.app442561.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service move the bar and the label directly; the bar's
                // listener ignores them because they are not from touch.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev485702.app442561.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev485702.app442561.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While stopped, a new text that arrives over a
                // real title clears the title instead, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev485702.app442561.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev485702.app442561.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }

    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        /** The cache file is read: its entries are checked against the files and the player. */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new sync is started each time the cache service reports it has loaded.
            syncCache();
        }

    }

    /**
     * Each call starts a fresh task; cacheTask keeps only the latest one for onStop to cancel.
     */
    private void syncCache() {
        cacheTask = new CacheSyncTask(this);
        cacheTask.execute();
    }

    /**
     * Receives broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Load and expand results are read from Audio58893_PlaylistManager's static
            // getPlaylist, not from the intent; the broadcast only signals that the result is
            // ready.
            String action = intent.getAction();

            // The flag below is false when there is no service or when the service holds a
            // different list; it stays true when the service holds no list at all.
            if ("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changedToPlaylistCurrentlyBeingPlayed = true;
                if (audioService == null) {
                    changedToPlaylistCurrentlyBeingPlayed = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null) {
                        if (!activePlaylist.isSamePlaylist(playlist)) {
                            changedToPlaylistCurrentlyBeingPlayed = false;
                        }
                    }
                }

                // We use the repeat and shuffle flags currently set in the activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored repeat and shuffle modes are copied onto the loaded list, so they
                // replace whatever the file contained.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio58893_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio58893.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list object before the
                    // list view and the service see it.
                    assignPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying this screen's modes, is written back through
                    // the manager.
                    savePlaylist();

                    // The list is handed over again when the service was on this list or held
                    // none.
                    if (changedToPlaylistCurrentlyBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerControls();

                    // Restores the blinking elapsed time when the service is paused on the newly
                    // loaded list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored to load, the list is expanded from the resource arrays; the
                // refresh spinner shows until the expanded broadcast arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save here because the expand request already
                // asks the manager to save after expanding; the spinner is hidden at the end.
                boolean changedToPlaylistCurrentlyBeingPlayed = true;
                if (audioService == null) {
                    changedToPlaylistCurrentlyBeingPlayed = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null) {
                        if (!activePlaylist.isSamePlaylist(playlist)) {
                            changedToPlaylistCurrentlyBeingPlayed = false;
                        }
                    }
                }

                // We use the repeat and shuffle flags currently set in the activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio58893_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio58893.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (changedToPlaylistCurrentlyBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshItem();

            } else if ("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.ERROR".equals(action)) {

                /* See if we have a playlist status */
                String statusName = intent.getStringExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.STATUS");
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Raw AsyncTask: doInBackground returns a Boolean in an Object, and onPostExecute unboxes it.
     * It reads the owner's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        final Audio58893 owner;

        CacheSyncTask(Audio58893 owner) {
            this.owner = owner;
        }

        /**
         * For each playlist row it checks the cache record against the file on disk and the
         * service state, and returns whether any record changed so the list needs a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changedList = false;

            // Without both a playlist and a bound cache service there is nothing to check, and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                // checkFile decides whether files on disk are checked; with it off, exists and
                // found below stay false.
                boolean checkFile = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another list, activeItem is the empty item, so no row
                    // counts as the active one.
                    boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem activeItem = isPlayingPlaylist ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Walk through each playlist item and update the cache record
                    int n = owner.playlist.size();
                    // isCancelled is tested on each step so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        // Rows without a cache record skip the record checks but can still receive
                        // a playback status below.
                        boolean activeItemMatch = item.isSameTrack(activeItem);

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                            // A fully cached record whose file is missing, or not checked because
                            // checking is off, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                // Full caching
                                boolean exists = false;
                                if (checkFile && owner.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    exists = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                }

                                if (!exists) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changedList = true;
                                }
                            } else {
                                // No full caching
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag is settled one way or
                                    // the other: a file found sets the flag, otherwise the status
                                    // drops to NONE; the list is marked changed in both cases.
                                    boolean found = false;
                                    if (checkFile && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        found = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (found) {
                                        // If not full caching, just set the complete flag, not the fully
                                        // cached flag
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changedList = true;
                                }
                            }

                            // The status comes from the record fetched at the start of this
                            // iteration.
                            CacheItem.CacheStatus status = cacheItem.status;

                            // With auto download on, queued records start downloading, but only
                            // for remote tracks that are not live streams.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else {
                                if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED unless this
                                    // row is the service's current track on this list.
                                    if (!isPlayingPlaylist || !activeItemMatch) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changedList = true;
                                    }
                                }
                            }
                        }

                        // Is this the currently active item?
                        if (isPlayingPlaylist && activeItemMatch) {
                            // Yes; check the playing state
                            if (owner.audioService.isPlaying()) {
                                // The active row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused, so the result is true whenever the service
                                // is playing or paused on this list.
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PLAYING);
                                changedList = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changedList = true;
                            }
                        }
                    }
                } else {
                    // No audio service yet

                    int n = owner.playlist.size();
                    // Without a service, only the file checks run, and no playback status is set.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;

                        // No cache record for this item?
                        if (!owner.cacheService.hasItem(uri))
                            continue;

                        // Records are checked with the same rules as in the branch above.
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                        if (cacheItem.downloaded) {
                            // Full caching
                            boolean exists = false;
                            if (checkFile && owner.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                exists = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                            }

                            if (!exists) {
                                owner.cacheService.setItemFlag(uri, false);
                                changedList = true;
                            }

                        } else {
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean found = false;

                                if (checkFile && owner.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    found = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                }

                                if (found) {
                                    // If not full caching, just set the complete flag, not the fully
                                    // cached flag
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changedList = true;
                            }
                        }
                    }
                }

            }

            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changedList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be told about changes
            // directly.
            boolean changed = (Boolean) result;
            // A cancelled task or an unchanged list leaves the rows as they are.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Callback for a StreamMetadataTask. A null result becomes the empty metadata, so showTrackInfo
     * takes its title-only branch instead of reading fields from null.
     */
    final class LookupListener implements StreamMetadataListener {
        private final AudioItem item;
        private final Audio58893 context;

        LookupListener(Audio58893 ctx, AudioItem audioItem) {
            context = ctx;
            item = audioItem;
        }

        public final void onMetadataLoaded(StreamMetadata metadata) {
            if (metadata == null)
                metadata = StreamMetadata.empty();
            // showTrackInfoAsync clears the lookup state and posts the dialog switch to the
            // handler.
            context.showTrackInfoAsync(item, metadata);
        }
    }

    /**
     * Callback for the asset and URL info tasks. It shows the file's tags (the track's own title
     * where the file has none) and the track's description.
     */
    final class InfoListener implements TrackTagsListener {
        private final AudioItem item;
        private final Audio58893 context;

        InfoListener(Audio58893 ctx, AudioItem audioItem) {
            context = ctx;
            item = audioItem;
        }

        public final void onTagsRead(final String title, final String album, final String artist, final String year) {
            // The lookup state is cleared at once, and the dialog work is posted because this
            // callback's thread is set by the task.
            context.currentTask = null;
            context.pendingItem = null;
            context.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first, then showTrackInfo sets the title and
                    // description and blanks artist, album and year; the tag values are assigned
                    // after it, so calling it last would wipe them.
                    context.removeDialog(3);
                    context.showTrackInfo(item, null);
                    if (title != null && title.length() > 0)
                        context.trackTitle = title;
                    context.trackArtist = artist;
                    context.trackAlbum = album;
                    context.trackYear = year;
                    context.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // returns early for dialog 2 while it is false.
                    context.showingTrackInfo = true;
                    context.showDialog(2);
                }
            });
        }
    }

    /**
     * Posted when the asset file cannot be opened: closes the progress dialog and names the track
     * in a toast.
     */
    final static class InfoFailureRunnable implements Runnable {
        private final AudioItem item;
        private final Audio58893 context;

        InfoFailureRunnable(Audio58893 ctx, AudioItem audioItem) {
            context = ctx;
            item = audioItem;
        }

        @Override
        public final void run() {
            context.removeDialog(3);
            context.showToast(context.
                    getString(R.string.unable_to_get_info_for_track, item.title));
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pendingItem, for example after state was lost; it
     * closes the progress dialog and shows a generic toast.
     */
    final static class NoInfoRunnable implements Runnable {
        final Audio58893 context;

        NoInfoRunnable(Audio58893 ctx) {
            context = ctx;
        }

        @Override
        public final void run() {
            context.removeDialog(3);
            context.showToast(context
                    .getString(R.string.unable_to_get_info));
        }
    }

    /**
     * Returns the constant audio_event, built from the lowercased word and a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.action.SAVE", null,
                this, Audio58893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is placed in the manager's static slot before the SAVE intent starts, since
        // the intent carries only the file name.
        Audio58893_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * refreshPending records a request made before the menu existed, so onCreateOptionsMenu can
     * show the spinner later.
     */
    private void showRefreshItem() {
        refreshPending = refreshItem == null;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears refreshPending as well, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58893_PlaylistManager.class);

        // The manager is seeded with an empty list that carries the name, source, modes and id,
        // and fills it from the four resource arrays passed in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio58893/playlist_50";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();

        builder.repeatMode = getRepeatMode();

        // The id is the class name, the same id the resource-built list gets in onCreate.
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();

        Audio58893_PlaylistManager.setPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58893_track_files);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58893_track_titles);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58893_track_descriptions);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58893_track_types);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * Refreshes the playlist view from the current playlist. If the playlistView
     * is not there yet, creates a new adapter.
     */
    private void refreshPlaylistView() {
        // Calls made before onCreate has found the RecyclerView do nothing.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls hand it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio58893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                    getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Each refresh scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        /* See if we were called after a playlist load; if so, auto start */
        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or is paused on a different list,
            // so it never interrupts a track that is playing. autoPlayIndex is consumed even when
            // nothing starts.
            if (autoPlayIndex >= 0) {
                boolean isPlaylistCurrentlyPlayed = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrentlyPlayed)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistCurrentlyPlayed = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrentlyPlayed)) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request the method ends here, leaving pendingAutoPlay
                // untouched.
                return;
            }

            pendingAutoPlay = false;

        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The screen's current index moves first; without an adapter or a service that is the
            // only effect.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is taken from the adapter at the same index, so the adapter and the playlist
        // must agree on order.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets the screen's list before the play intent, so TRACK_INDEX is read
            // against this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // startService keeps playback going beyond the binding, which onStop drops.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerControls rewrite the title with
            // the new track's text, since that rewrite runs when titleView is null.
            titleView = null;

            // Binding with the same intent lets onServiceConnected refresh the controls once the
            // service is ready.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // The list's mode is updated too, so code that reads playlist.repeatMode sees the new
        // mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        /* Save mode to preferences */
        SharedPreferences prefs = getAppPrefs();
        // Stored under REPEAT_MODE; getRepeatMode reads it back ahead of the list and the service.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate getRepeatMode already sees the new
                // mode.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and unknown modes are drawn in the accent color; ONE_TRACK uses the repeat-one
            // drawable; ONE_TRACK and ALL_TRACKS are drawn in the normal color.
            switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key yields OFF; null is returned only when getAppPrefs gives no
            // preferences. An unknown stored name makes valueOf throw.
            String storedName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedName);
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        // The list and the service are consulted only when preferences gave no value; otherwise
        // the stored mode wins over both.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the screen's list; switching back only changes the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is updated separately because it can be a different object from the
        // screen's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list whose order already matches the screen's, per hasSameOrder, is
                // not shuffled again.
                boolean same = false;
                if (playlist != null)
                    same = servicePlaylist.hasSameOrder(playlist);
                if (!same)
                    servicePlaylist.shuffle();
            }
        }

        // Stored under PLAYLIST_MODE in the same preferences as the repeat mode.
        updateShuffleIcon(shuffleMode);

        /* Save mode to preferences */
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only changes the tint to the normal color.
            case SHUFFLE:
                ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * Same scheme as loadRepeatMode: SEQUENTIAL when the key is missing, null only without
     * preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String storedName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedName);
        }

        return shuffleMode;
    }

    /**
     * As with getRepeatMode, the stored mode takes priority over the list and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean validArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean validAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean validYear = year != null && year.length() > 0;
                // Details in brackets are joined with commas in the order artist, album, year,
                // skipping empty ones. For example title Song, artist A, empty album and year 1999
                // give Song (A, 1999).
                if (validArtist || validAlbum || validYear) {
                    String details = title + " (";
                    if (validArtist) {
                        details += artist;
                        if (validAlbum) {
                            details += ", " + album;
                        }
                        if (validYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (validAlbum) {
                            details += album;
                            if (validYear) {
                                details += ", " + year;
                            }
                        } else if (validYear) {
                            details += year;
                        }
                    }

                    details += ")";
                    title = details;
                }
                // Remote items also get their URI after a space, as in Song (A, 1999) followed by
                // the URI.
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title the URI stands alone; with neither, the empty text is used.
                nowPlaying = item.uri;
            }
        }

        // The result is always wrapped in the listening_to string, so a null item still gives that
        // string with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected where possible.
     */
    private void assignPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service list, the new list is simply handed over.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.logState();
                // Callers set this.playlist to the new list before calling, so this test is false
                // only when the service already holds that same object.
                if (current != playlist) {
                    // A service playing a different list is left alone and the new list is not
                    // handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old list's index is kept when it still points at the service's current
                    // track; otherwise the track is looked up in the new list.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Lookup by item first, then by URI. For example, a current item whose
                            // URI sits at row 2 of the new list gives 2 even when indexOf finds no
                            // match.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev485702.app442561.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        /* Remember playlist info */
                        editor.putString("playerState", playlist.playerState.name());
                        // The player state and current track are also written, and
                        // restoreListPosition reads back only listIndex.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The index is passed to scrollToPosition without a range check against the
                // current list.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty or null text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the screen's list to the service and starts its current index, or index 0
            // without a list; with no service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    /* Track event */
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it holds this list. Otherwise they
                // only move the screen's own index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Reports whether the service holds this screen's list, not whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The buttons show playing only when the service is on this list; exactly one of play and
        // pause is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on each call because onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is usable only while the service holds this list; otherwise the else branch
            // resets everything to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports it is prepared;
                // before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was not cached yet, no title is
                    // set, or it shows no_track, so an error or status text is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setElapsedTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    String totalText = "0:00";
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalText);

                    // Each call made while playing starts the progress ticker with a one-second
                    // delay.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos,
                            boolean fromTouch) {
                        // Programmatic setProgress calls from the ticker and the broadcasts arrive
                        // with fromTouch false, so they never send a seek back to the service.
                        if (fromTouch) {
                            if (audioService != null) {
                                // A drag seeks only while the service holds this list, but the
                                // label follows the drag in either case.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(pos);
                                }
                                setElapsedTimeText(TimeFormatter
                                        .format(pos));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be non-null here from the branch test above.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // The rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * stopBlink acts only once the elapsed label exists, and makes it visible so a stop in the
     * middle of a blink cannot leave the time hidden.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the title view is not found, so later checks see the
     * intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setElapsedTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetElapsedTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTimeText("0:00");
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Fixed request codes are used for the storage permission requests;
    // the track index waits in a field until the result arrives
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Both fields are set before any branch, since the dialog buttons and the permission
        // result read them later.
        this.pendingPermRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the confirm dialog comes first; its positive
            // button requests the permission with the stored code, and its negative button or a
            // cancel ends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.
                    requestPermissions(Audio58893.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            } else {

                // The system prompt answers through onRequestPermissionsResult, which finishes the
                // request and clears the fields.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }

        }

        // With the permission already granted, the ringtone is set at once and the request ends
        // here.
        switch (requestCode) {
        case STORAGE_PERMISSION_FOR_RINGTONE:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case STORAGE_PERMISSION_FOR_ALARM_SOUND:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // We always say that we can write settings pre API level 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the system setting decides.
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Starts the chain for devices that need the system write-settings grant: after that screen
     * returns, onActivityResult continues with requestRingtonePermission using the stored code and
     * row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // The positive button opens the write-settings screen for this
                                // app's package.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev485702.app442561"));
                                // The result code brings the screen's return to onActivityResult.
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Without mounted external storage, a toast names the ringtone type and nothing is set.
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        // An invalid position gives a null item, which leads to the could-not-get-item toast.
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                    : null;
            if (item != null) {
                // Live streams cannot be set as sounds; a device without telephony cannot take a
                // ringtone but can still take a notification or alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The service gets the item, the playlist folder and the type; its result broadcasts
            // reach SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry picks the action and the item id carries the row position,
        // which onContextItemSelected reads back. An invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows with an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    1,
                    position,
                    0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Negative positions are ignored; others go to playTrack.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change takes effect on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);

        // The guard stops a second bind while an earlier one is pending or bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev485702.app442561.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The offline cache: once connected, the screen uses the shared cache file.
        if (!cacheBound) {
            // The cache service is bound on each start while not bound.
            bindService(new Intent("com.mivorio.dev485702.app442561.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while their field is null; onStop unregisters them and
        // nulls the fields, so each start registers each receiver once. broadcastManager is set in
        // onCreate, which runs before onStart.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
        }

        // Controls are refreshed at once; a service that connects later refreshes them again in
        // onServiceConnected.
        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are reloaded on restart only for expandable playlists.
        if (playlistExpandable) {
            AdController.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Save the current list position */
        saveListPosition();

        // Cleared here and set again when a configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on the way out only when the manager is idle, so a save does not overlap a load
        // or expansion it is still running.
        if (playlistExpandable && !Audio58893_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancelling the sync task makes its loop stop and its onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending must be released too, which is why serviceBinding also triggers the
        // unbind.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // cacheService is nulled so later cache actions fall back to starting AudioCacheService
        // with an intent.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and found again on next use.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshPending.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // Dropping the service reference makes code that runs after destruction skip its service
        // calls.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item and the info fields are saved so the managed dialogs can be
        // restored.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Saved under LastBad7Html and read back in onCreate under the same key.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The spinner request, refresh-item flag and expandable flag are restored in onCreate
        // under these keys.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is restored in onCreate and written back to the view through
        // setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58893_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is decided by the shared checker with the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Set first because onStart registers its receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58893_activity_title);

        // The control layout is inflated from the stub before the button lookups below, so
        // findViewById finds the transport buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflate the ViewStub before get its view
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            // A failed inflation hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is set up before any refreshPlaylistView call, which returns early without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only on the first onCreate of this instance.
        if (activityIndex == -1)
            activityIndex = ThemeResolver.resolve(this);

        boolean showingInfo = false;
        // On recreation the saved dialog and refresh state come back before the load decision,
        // which depends on them.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A saved lookup item means info was being fetched, which forces a fresh load below.
            showingInfo = pendingItem != null;
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // The saved title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new screen starts without a first-track auto-play request.
        pendingAutoPlay = false;

        // Unless the manager is already loading, an expandable list is loaded through the manager.
        // Otherwise the list is built straight from the resource arrays and shown at once.
        if (!Audio58893_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio58893_track_types,
                    R.array.Audio58893_track_files);

            // An expandable list turns on the refresh menu item and asks the manager to load the
            // stored file.
            if (playlistExpandable) {
                needsRefresh = true;

                // Set max age to zero if we had existing info, so it should refresh
                long maxAge = showingTrackInfo || showingInfo ?
                        0
                        : 1000 * 60 * 60 * 24;

                // maxAge is 0 when track info was showing or being fetched, otherwise 1000 * 60 *
                // 60 * 24 = 86,400,000 ms, which is 24 hours.
                Intent openIntent = new Intent(
                        "com.mivorio.dev485702.app442561.Audio58893.PlaylistManager.action.LOAD", null,
                        this, Audio58893_PlaylistManager.class);
                openIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                openIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                // The result arrives through PlaylistManagerReceiver, which onStart registers.
                startService(openIntent);
            } else {
                // A list that cannot be expanded is built at once from the four resource arrays,
                // with the stored modes and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio58893/playlist_50";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio58893_track_files,
                        R.array.Audio58893_track_titles,
                        R.array.Audio58893_track_descriptions,
                        R.array.Audio58893_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Shown at once; the service receives it later in onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch while the manager is loading, the flags are computed again; a
            // recreated screen keeps the values restored above.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio58893_track_types,
                        R.array.Audio58893_track_files);
                // The refresh item is kept only for expandable lists.
                needsRefresh = playlistExpandable;
            }
            // A manager still expanding from an earlier request shows the refresh spinner.
            if (Audio58893_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();

        // Rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an action with its icon; it is removed when shareAsAction is
        // off.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when needsRefresh is set, and a spinner asked for before the
        // menu existed is shown now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // The shuffle cases leave handled false, so the item also reaches the superclass; the
        // repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        // Shows a toast whether or not a track is current.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Share text prefers the service's now-playing text plus the remote URI, then the screen's
        // current item, then a listening-to line built from the theme title.
        case R.id.share: {
            String shareText = "";
            // The service's text is used only once it is prepared and only when it is not the
            // no_track text.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // formatNowPlaying already wraps the text in listening_to.
                shareText = formatNowPlaying(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        ThemeResolver.getThemeTitle(this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
        }
        // Stop sends the stop action when a service exists and counts as handled either way.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The position is saved before expanding so refreshPlaylistView scrolls back to it
            // after the new list arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked entries of the shuffle and repeat submenus follow the stored modes
                // each time the menu is prepared.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Modes other than ALL_TRACKS and ONE_TRACK check the off entry.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu; the group id picks the
        // action.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info stores the item and opens the progress dialog, whose onPrepareDialog
                // starts the lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Without the write-settings grant the chain starts at the settings
                        // screen; with it, at the storage permission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                STORAGE_PERMISSION_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(
                                STORAGE_PERMISSION_FOR_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND,
                                index);
                        } else {
                            requestWriteSettingsPermission(
                                STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND,
                                index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                STORAGE_PERMISSION_FOR_ALARM_SOUND,
                                index);
                        } else {
                            requestWriteSettingsPermission(
                                STORAGE_PERMISSION_FOR_ALARM_SOUND,
                                index);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                // An empty text falls back to a listening-to line built from the
                                // theme title.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.getThemeTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        // Download then play applies only to remote tracks that are not live
                        // streams.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            // Set a pending intent that will start playing
                            // the track once the caching is done
                            int rc = RequestCodes.next();
                            // The PLAY intent carries the row index, player type, playlist id,
                            // manager prefix, title and a pending load intent, so the service can
                            // start the right track once the download finishes.
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev485702.app442561.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                startIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_ID",
                                        pl.id);
                            startIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio58893_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                startIntent.putExtra("com.mivorio.dev485702.app442561.extra.TITLE",
                                        title);

                            // The nested load intent lets the service reload this screen's stored
                            // playlist before playing.
                            Intent loadIntent = Audio58893_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            // Each pending intent takes a fresh request code, because pending
                            // intents that differ only in extras would otherwise resolve to the
                            // same one.
                            startIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this,
                                    rc, startIntent, 0);

                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the pending intent
                            // starts the cache service.
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Download only: sent as a DOWNLOAD intent with AUTOPLAY false when
                            // the cache service is not bound.
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    break;

                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(index);

                    /* Track action */
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the service's current track on this
                // list.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Restart seeks the current track to 0 and resets its cached position; for any
                // other row only the cached position is reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when a position was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound service, or through a DELETE intent when none is
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                String uri = audioItem.uri;
                                cacheService.deleteCachedFile(uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev485702.app442561.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.mivorio.dev485702.app442561.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass; the handled groups return true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the progress shown while a lookup runs.
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown.
        case 2:
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {

                    // Closing the dialog by button or cancel clears showingTrackInfo.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3:
            ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;
            progDialog.setMessage(getString(
                    R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup and clears its state; with
            // no task running nothing happens.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each show of a managed dialog, so the views are filled again from the fields
        // each time.
        switch (id) {
        case 2:
            // Returns early when the info was not meant to be showing or the view is gone.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // An empty title shows the track_has_no_title text.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(
                trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
            }

            // Each section shows its heading, divider and text only when its field is non-empty,
            // and hides all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after layout, and
                    // only when a description is shown.
                    final ScrollView scroll = (ScrollView)
                            trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            break;

        case 3:
            // Preparing dialog 3 is what starts the lookup for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up by URI only when it differs from lastBadHtml. Otherwise
                // the empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    // A null URI also counts as not new, so it goes straight to the empty
                    // metadata.
                    if (isNewTrackInfo(uri)) {
                        pendingItem = item;
                        // The stream lookup reports through LookupListener, which ends in
                        // showTrackInfoAsync.
                        StreamMetadataTask lookupTask = new StreamMetadataTask(
                                new LookupListener(
                                        this, item));

                        currentTask = lookupTask;
                        lookupTask.execute(new String[]{uri});
                    } else {
                        showTrackInfoAsync(item, StreamMetadata.empty());
                    }
                } else {
                    // Assets are read with AssetInfoTask and other tracks with UrlInfoTask; both
                    // report through InfoListener.
                    pendingItem = item;
                    InfoListener callback = new
                            InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String file = item.uri;
                            // Assets live under the playlist's folder when one is set. A playlist
                            // still loading (as after a rotation) gives none.
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty folder counts as none. For example, folder tracks and URI
                            // a.mp3 open tracks/a.mp3.
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The lookup state is cleared and the failure toast is posted.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new InfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        // The URL task receives the item's URI.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        currentTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, a generic toast is posted and the progress dialog
                // closes.
                if (handler != null) {
                    handler.post(new NoInfoRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns true when the URI differs from lastBadHtml, and false for a null URI.
     */
    private boolean isNewTrackInfo(String trackUri) {
        if (trackUri != null)
            return !trackUri.equals(lastBadHtml);
        else
            return false;
    }

    void showTrackInfoAsync(final AudioItem item, final
                            StreamMetadata metaData) {
        // The lookup state is cleared at once; the dialog switch is posted because the calling
        // thread is set by the task.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog closes, the fields are filled, the scroll resets, and
                    // showingTrackInfo is set before showDialog(2) so onPrepareDialog fills the
                    // view.
                    removeDialog(3);
                    showTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Show information for a track.
     * @param item The track to show information for.
     * @param metadata The stream metadata, if any.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata equal by reference to StreamMetadata.empty() is handled like null: title only
        // and no status section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");

            // A song title is added below the track title after two line separators. For example,
            // Radio X and Tune give Radio X, an empty line, then Tune.
            if (metadata.getSongTitle().length() > 0)
                trackTitle = item.title + eol + eol + metadata.getSongTitle();
            else
                trackTitle = item.title;

            // A streamStatus of 0 shows offline, any other value online; listener counts and
            // bitrate follow, one per line.
            boolean online = metadata.streamStatus != 0;
            trackShoutcast = getString(online ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + eol
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are blank for this path; InfoListener sets them after calling
        // this method.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description comes from the playlist item in every case.
        trackDescription = item.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION:
                // Decided by canWriteSettings rather than by the result code. When granted, the
                // storage-permission step follows with the stored request; otherwise the request
                // ends.
                if (canWriteSettings()) {
                    if (this.pendingPermRequest
                            != -1 && this.pendingTrackIndex != -1)
                        requestRingtonePermission(this.pendingPermRequest,
                                                  this.pendingTrackIndex);
                } else {
                    this.pendingPermRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE:
                // An empty results array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including ones passed to the
        // superclass.
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;

    }

    /**
     * One listener serves both buttons and tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                callback).setNegativeButton(callback).setOnCancelListener(
                        cancelListener).create().show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int foreColor) {
        // -1 means no swatch, so the control bar keeps its background and only the foreground
        // colors are applied.
        if (windowColor != -1) {
            swatchColor = windowColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(foreColor);
    }

    // A color of -1 means: take it from the toolbar theme
    private void applyToolbarColors(int color) {
        // normalColor is left unchanged when the toolbar theme cannot be resolved.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext =
                        ThemeUtils.createThemedContext(this,
                                toolbarThemeId);
                color = ThemeUtils.getPrimaryTextColor(toolbarContext);
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // accentColor defaults to normalColor and, when the toolbar theme resolves, becomes its
        // secondary text color with normalColor passed in as well.
        accentColor = normalColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext =
                    ThemeUtils.createThemedContext(this,
                            toolbarThemeId);
            accentColor = ThemeUtils.getSecondaryTextColor(toolbarContext,
                    normalColor);
        }

        // Transport buttons, title and times get normalColor; the shuffle and repeat indicators
        // get accentColor until their update methods recolor them by mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode
                    .SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode
                    .SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode
                    .SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode
                    .SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }
    }
}
