/*
 * An Android screen that plays a fixed playlist built from string-array resources, bound to
 * AudioService for playback and to AudioCacheService for offline copies, and that mirrors the
 * player in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. The
 * playlist comes either straight from resources in onCreate or from Audio98887_PlaylistManager.
 * That manager loads, expands and saves it in a background service, and its results arrive as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop undoes both, so the cache service reference and every receiver live
 * only between those two calls. Shuffle and repeat modes are kept in SharedPreferences and pushed
 * to both the screen's playlist and the service's playlist. Long-pressing a row opens actions for
 * caching, playback, setting a ringtone after permission checks, sharing, and a track-info dialog
 * filled by background metadata tasks.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control bar buttons, and as the item click and item
 * context-menu listener of PlaylistAdapter, so row taps and long presses come back here.
 */
public class Audio98887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Local broadcast actions this screen listens for. onStart registers the ringtone action with
     * SetRingtoneReceiver and the two playlist actions with PlaylistManagerReceiver, and onStop
     * unregisters them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SAVED = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.ERROR";

    /**
     * Launch-intent extras read in onCreate. AutoPlayTrack names a list position to start once
     * both the playlist and the audio service are ready, with -1 meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * SharedPreferences file holding the shuffle and repeat modes under the PREF_ keys. The
     * PREFERENCE_ keys go instead to the activity's own getPreferences file, written by
     * saveListPosition and read by restoreListPosition.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev485702.app442561.AudioActivity";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. They let the track-info
     * dialog contents, the title line, a pending refresh animation and the expandability flags
     * survive a configuration change.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills: the
     * track-info result view, and the indeterminate progress dialog shown while metadata is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These three codes do double duty. They are the context-menu group ids added in
     * onCreateItemContextMenu and also the permission request codes passed to requestPermissions,
     * so onContextItemSelected and onRequestPermissionsResult switch on the same values. They must
     * stay apart from the other group ids used there: 4, 6 and 11 to 19.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File the playlist manager loads from, expands into and saves to. The same name goes with the
     * LOAD, EXPAND and SAVE intents and with the load intent attached to download-then-play.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio98887_playlist.json";
    private static final String ACTION_LOAD = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Theme index from ThemeResolver, resolved once in onCreate while it is still -1. It is used
     * only for the fallback text when sharing.
     */
    int activityIndex = -1;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Bound cache service, set by audioCacheServiceConnection and cleared in onStop. Many menu
     * actions call it directly when it is set and otherwise send an equivalent intent to
     * AudioCacheService.
     */
    private AudioCacheApi audioCacheService;
    private AudioCacheApi activityState;
    /**
     * Set when the audio service binding connects and cleared only in onDestroy. It can therefore
     * still point at the old service after onServiceDisconnected; serviceBound tells whether the
     * binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone action and list position waiting on a permission step, with -1 in both meaning
     * nothing is pending. They carry the request across the settings screen and the permission
     * prompt, and each flow resets them to -1 when it ends, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * True from the moment bindService is called until onStop, so onStart does not issue a second
     * bind while the first is still connecting. onStop unbinds when either this flag or
     * serviceBound is set.
     */
    private boolean serviceBindPending = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected will act on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareIconEnabled = false;
    private int rotation = -1;
    /**
     * Position from the EXTRA_AUTO_PLAY_TRACK extra. Whichever of onServiceConnected and
     * refreshPlaylistView first finds both a playlist and a service plays it and resets the field
     * to -1.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object. The code below null-checks
            // audioService before each use rather than assuming the lookup succeeded.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Refreshes at once, so the seek bar, times and title show whatever the service is
            // already doing when the screen comes back.
            refreshNowPlaying();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that isSamePlaylist
                    // matches with ours, the screen adopts the service's instance, so both share
                    // one current index and order. If the service holds nothing, it receives ours.
                    // A non-empty service playlist that does not match is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending auto-play position takes priority over needsAutoPlayRefresh. Both
                    // are cleared here so that refreshPlaylistView does not start the track a
                    // second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsAutoPlayRefresh = false;
                    } else if (needsAutoPlayRefresh) {
                        playTrack(0);
                        needsAutoPlayRefresh = false;
                    }
                }
            }

            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Picks the shared cache file, passes mergeAndDelete a file name specific to this
            // screen, then starts a CacheSyncTask so the list rows match what the cache now
            // records.
            audioCacheService = (AudioCacheApi) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio98887_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activityState = null;
        }
    };
    /**
     * Both colors start the same. applyThemeColors replaces them from the toolbar theme or swatch,
     * with inactiveColor derived from the theme's secondary text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that is still waiting to start. startRefreshAnimation sets it
     * only when refreshMenuItem is not there yet, and onCreateOptionsMenu starts the animation
     * when it finds it true. It is saved under KEY_START_PROGRESS_WHEN_ACTION_READY so the request
     * survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * When true, the next service connection or playlist refresh plays track 0, provided nothing
     * else of this playlist is playing. onCreate starts it false.
     */
    private boolean needsAutoPlayRefresh;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * showToast reuses this single Toast instance, so a new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, which makes the time
     * blink. blinkTimer.start is called when playback pauses, and showTimeCurrent stops it and
     * leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It decides whether the
     * playlist goes through the manager, whether onStop saves it, and whether onRestart calls
     * AdController.reload.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item. It is set true whenever the playlist is
     * expandable and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Last text put in the title line. It is kept even when the view cannot be found, saved across
     * rotation, and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * The track-info dialog's view and the values it shows. onPrepareDialog reads them and
     * onSaveInstanceState stores them, so an open dialog is rebuilt with the same text and scroll
     * after rotation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown, saved
     * as a Parcelable across rotation, and cleared when a lookup finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned null. isNewTrackInfo compares
     * against it, so that stream shows empty info without a new query. It is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Created with the activity, so runnables posted to it run on the main thread. The metadata
     * callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. It stops rescheduling itself as soon as
     * isPlaying is false, and refreshNowPlaying schedules it again. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curpos = audioService.getCurrentPosition();
                    if (curpos != -1) {
                        seekBar.setProgress(curpos);
                        setCurrentTime(TimeFormatter.format(curpos));
                    } else {
                        seekBar.setProgress(curpos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text: the title, then any of artist, album and year in
     * brackets joined by ", ", then the URI for remote items. Example: title "Song", empty artist,
     * album "Best", year "2001", local file gives "Song (Best, 2001)". Without a title only the
     * URI is used, and a null item formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    description = description + " (";

                    if (haveArtist) {
                        description = description + item.artist;

                        if (haveAlbum) {
                            description = description + ", " + item.album;
                        }
                        if (haveYear) {
                            description = description + ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        description = description + item.album;

                        if (haveYear) {
                            description = description + ", " + item.year;
                        }
                    } else if (haveYear) {
                        description = description + item.year;
                    }

                    description = description + ")";
                }

                // The URI is appended, after a space, only on this titled path. An untitled item
                // uses the URI alone instead.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
                return getString(R.string.listening_to, description);
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
            return getString(R.string.listening_to, description);
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the pending action first. If WRITE_EXTERNAL_STORAGE is missing, it either asks the
     * user (when Android says a rationale is due) or requests the permission directly, and
     * onRequestPermissionsResult finishes the job. If the permission is already granted, it sets
     * the sound at once and clears the pending state.
     */
    private void checkStoragePermissionForRingtone(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so it is the value stored when this flow began.
                                        ActivityCompat.requestPermissions(Audio98887.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // With no rationale to show, the request goes straight out.
                // onRequestPermissionsResult uses pendingItemPosition to find the item.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Turns the audio service's local broadcasts into control updates. Every broadcast is ignored
     * while the service is playing a different playlist, so playback from elsewhere does not
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED".equals(action)) {
                // Update our status info via status and track title
                String stateName = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.STATE");
                intent.getIntExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);

                // The extra must name a PlaybackState constant; Enum.valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and a zeroed position, before the
                    // track is ready to report a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        break;

                    // A pause starts the blinking of the current time. The other states call
                    // showTimeCurrent, which stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeCurrent();
                        // On stop the title is blanked, unless it is already the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraws the rows so the list can show the new playing state of each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev485702.app442561.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            } else if ("com.mivorio.dev485702.app442561.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev485702.app442561.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev485702.app442561.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. When the service is stopped, any
                // other text is replaced by an empty title, unless the screen is already showing
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
        }
    }

    /** The cache file is read: its entries are checked against the files and the player. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Starts a fresh CacheSyncTask each time. The field holds the latest task so onStop can cancel
     * it, and the task reads playlist, audioService and audioCacheService through this activity.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if ("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio98887_PlaylistManager. A loaded or expanded playlist is taken from
     * the manager's static holder, given the current shuffle and repeat modes, synced with the
     * service and shown. A missing cache triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or is on the one this screen had, which lets the service be moved onto
                // the new instance below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist changes, because getShuffleMode and
                // getRepeatMode can fall back to the current playlist. The loaded playlist then
                // receives them, whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio98887_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written straight back to the cache file. The expanded
                    // branch does not do this, because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshNowPlaying();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No cache yet?  Load it now.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio98887_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs whether or not a playlist came back, so this broadcast always ends the
                // refresh animation.
                stopRefreshAnimation();
            } else if (BROADCAST_SAVED.equals(action)) {
                // No action necessary
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect here: it ends the refresh animation started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText before the view lookup, so it can still be saved and compared
     * when the layout has no title view. The lookup is cached in trackTitleView and redone after
     * onStop or playTrack clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources inside the manager's service. The manager is first
     * seeded with a named playlist built without fromResources, carrying the current modes and
     * this class name as id. Then the four resource array ids, the cache file name and
     * SAVE_AFTER_EXPANDING go with the EXPAND action. PlaylistManagerReceiver handles the outcome
     * as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio98887_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio98887/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio98887_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98887_track_files);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98887_track_titles);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98887_track_descriptions);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98887_track_types);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap in the new playlist; the saved
     * scroll position is then restored. With a service bound, a pending auto-play position is
     * played. For example, with autoPlayTrack 3 and the service stopped, track 3 starts. If the
     * service is paused on this same playlist nothing starts, but autoPlayTrack is still reset to
     * -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean isPlaying = false;
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // A pause on this playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsAutoPlayRefresh) {
                return;
            } else {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            needsAutoPlayRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first. getStoredRepeatMode already defaults a missing key to OFF, so
     * the playlist and service fallbacks apply only when it yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            // Check playlist and service, in that order.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode first, defaulting to SEQUENTIAL when the key is
     * absent, and the playlist or service only when that yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            // Check playlist and service, in that order.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored text must be a RepeatMode constant name; valueOf throws for anything else,
     * including a value written under another name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from getPreferences, the activity's own file, not PREFERENCES_NAME. The default of 0
     * scrolls to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFERENCE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning NO_POSITION (-1) into 0, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before onPause returns. Nothing is stored while layoutManager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Matches by isSamePlaylist rather than by identity, so a reloaded copy of this playlist still
     * counts as the one the service is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service holds another
     * instance of the same playlist, the current index is kept when its item is the track the
     * service is playing. Otherwise newPlaylist is searched for that track, first by item and then
     * by URI. A valid index is applied, the service's state is copied, and the service receives
     * the new playlist. A service playlist that isSamePlaylist rejects returns early and is left
     * alone.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 2 and its current item is that row's track,
                    // so 2 is kept. If the service moved to a track outside its index, for
                    // instance after a change of list, the lookup in newPlaylist decides instead,
                    // and -1 leaves the index untouched.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, so play-state icons in
                // the rows match the player even when the same instance is passed in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks up the seek bar lazily because onStop clears the reference. The time label is reset
     * even when no seek bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * SHUFFLE keeps the current icon drawn in activeColor, and SEQUENTIAL resets the icon in
     * inactiveColor. Any other mode gets the inactive look and returns before the shared color
     * filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = inactiveColor;

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * color filter applied after the switch sets the active or inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int color = inactiveColor;

        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this screen's playlist every time. The service's playlist gets
     * the mode too, but it is shuffled only when hasSameOrder reports an order different from this
     * screen's, or when this screen has no playlist. The mode is then saved under
     * PREF_PLAYLIST_MODE, and the toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            /*
             * If playlist is shuffled and it is the service's playlist, we
             * won't call shuffle unless we need to shuffle a different playlist
             * than the one the service is using.
             */
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service through its setter and on this screen's playlist directly, then
     * redraws the indicator and saves PREF_REPEAT_MODE. The menu passes null, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Before Android M, apps could change system settings without asking, so the result is always
     * true there. From M on, the user must grant it in the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony. Only a reported
     * PHONE_TYPE_NONE counts as no phone, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it leaves
     * refreshAnimating true, so onCreateOptionsMenu starts the animation once the menu has been
     * built.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu item isn't there yet; start once the options menu is created.
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. While the service plays
     * this playlist it sets the range, position, times and title from the service and restarts the
     * once-a-second updater. Otherwise every control is reset and the title shows no_track.
     */
    private void refreshNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up yet, no title was set, or the title reads no_track, so an error or stream
                    // title already shown stays. playTrack clears trackTitleView to force this
                    // step.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A drag seeks the service only while it
                // plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or it is on another playlist: the bar is disabled
            // and every control goes back to its idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeCurrent();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers the back key and taps outside
     * the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playing is true and the service's playlist is this
     * screen's; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing) {
            isPlaying = isPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

    /**
     * Returns false for a null URI and for the last stream whose lookup failed, so that stream
     * gets empty info without a new network query.
     */
    private boolean isNewTrackInfo(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the service and checks that the file exists. It returns
     * false while the cache service is unbound or the name is empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Stops the pause blink and forces the time label back to visible, since the blink may have
     * left it invisible.
     */
    private void showTimeCurrent() {
        if (blinkTimer == null || timeCurrentView == null) {
            return;
        }
        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the pending action, then asks the user for consent. On agreement it opens the system
     * write-settings screen for this package, and onActivityResult resumes the flow with
     * REQUEST_WRITE_SETTINGS. A refusal or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev485702.app442561"));
                                Audio98887.this.startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Empty or null messages are dropped. The toast is created once with empty text and only its
     * text changes afterwards.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 means no custom color, and the primary text color of the toolbar theme is
     * used. The inactive color starts equal to the active one and becomes the theme's secondary
     * text color when a toolbar theme resolves. Transport buttons, title and times get
     * activeColor.
     */
    private void applyThemeColors(int customToolbarColor) {
        if (customToolbarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            activeColor = customToolbarColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // then recolor them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in this order: storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is RINGTONE. Each failed check shows its own long toast. Only when
     * all pass does SetRingtoneService start, with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index as current on this screen's playlist, then takes the item from the adapter.
     * Nothing plays without an adapter, an item at that index or a service, though the current
     * index has still moved. Otherwise the service gets this playlist and a play intent with the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes refreshNowPlaying treat the title as unset, so it
            // pulls the new track's text from the service.
            trackTitleView = null;

            if (serviceBound) {
                refreshNowPlaying();
            } else {
                // Without a live binding the play intent doubles as the bind intent, and
                // onServiceConnected refreshes the controls once connected.
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(nameResource);
    }

    /**
     * A negative position, as from a row that no longer has an adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Group 6 is track info and is offered only for a non-null
     * item; group 4 is share. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio98887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so the scroll position and current track are kept even if the process is
        // later ended while in the background.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id carries the list position and the group id the action. Group 6, track info, goes
     * to the else branch; the other groups act directly or prepare an intent that is started after
     * the switch. Every handled group returns true, and unknown groups fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {

                boolean showInterstitial = false;

                Intent intent = null;
                switch (groupId) {

                    // Deletes the item's cached file: a direct call when the cache service is
                    // bound, otherwise a DELETE intent to AudioCacheService.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", audioItem.uri);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Resets the saved playback position to 0. If the row is the service's current
                    // track on this playlist, the player also seeks to 0. The rows redraw only
                    // when something actually changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean sync = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                }
                                sync = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                sync = true;
                            }

                            if (sync) {
                                // Since the cache state changed for this item, we need to update the views.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Cancelling a download works only while the cache service is bound; without
                    // it the entry does nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Download then play, for remote items that are not live streams. A
                    // PendingIntent that plays this index through AudioService is handed to the
                    // cache download and runs when the download succeeds. The play intent also
                    // carries the playlist id, the manager prefix, the title, and a PendingIntent
                    // for the manager's load of the cache file.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                boolean startPlaying = audioItem.isRemote() && !audioItem.type.isLiveStream();
                                if (startPlaying) {
                                    // The play and load PendingIntents take separate request codes
                                    // from RequestCodes.next, so with flags 0 neither is matched
                                    // to the other or to an earlier one.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev485702.app442561.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_MANAGER_PREFIX", Audio98887_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev485702.app442561.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio98887_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILENAME);
                                    playIntent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent startOnSuccess = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    // When the cache service is bound, downloadWithOptions
                                    // receives the play intent. Otherwise a DOWNLOAD intent with
                                    // AUTOPLAY true carries it to the service.
                                    if (startOnSuccess != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, startOnSuccess);
                                        } else {
                                            intent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT", startOnSuccess);
                                        }
                                        showInterstitial = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    // Download only, under the same remote and not-live rule, with AUTOPLAY false
                    // when going through an intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                boolean startDownload = audioItem.isRemote() && !audioItem.type.isLiveStream();
                                if (startDownload) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", false);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                        break;

                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist in the service; for other rows nothing is sent.
                    case 16:
                        if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;

                    case 17:
                        if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;

                    // Both play entries simply start the chosen row.
                    case 14:
                    case 15:
                        playTrack(position);
                        showInterstitial = true;
                        break;

                    // Each sound type needs the write-settings grant first and then storage
                    // permission; without the grant, the settings flow runs and onActivityResult
                    // picks up where it stopped.
                    case REQUEST_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionForRingtone(REQUEST_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                            }
                        }
                        break;

                    case REQUEST_NOTIFICATION:
                        if (notificationSoundAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionForRingtone(REQUEST_NOTIFICATION, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                            }
                        }
                        break;

                    case REQUEST_ALARM:
                        if (alarmSoundAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionForRingtone(REQUEST_ALARM, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_ALARM, position);
                            }
                        }
                        break;

                    // Shares the row's description as plain text. The theme title is the fallback
                    // when the description is empty.
                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText = describeItem(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, ThemeResolver.getThemeTitle(this, activityIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
                // Starts any intent prepared above for the unbound cache paths or for pause and
                // stop.
                if (intent != null) {
                    startService(intent);
                }

                if (showInterstitial) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // Shows the progress dialog. onPrepareDialog then reads pendingTrackItem
                        // and starts the metadata lookup.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio98887_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, it is hidden so no empty control area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton playPrev = (ImageButton) findViewById(R.id.prev);
        if (playPrev != null) {
            playPrev.setOnClickListener(this);
        }
        ImageButton playNext = (ImageButton) findViewById(R.id.next);
        if (playNext != null) {
            playNext.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }

        // True when the track-info dialog was open or a lookup was pending before rotation. It
        // shortens the cache age passed to the playlist load below.
        boolean haveSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            haveSavedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveSavedTrackInfo = haveSavedTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack stays -1 without the extra, so nothing auto-plays.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        needsAutoPlayRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from the cache file in the
        // background. Otherwise the playlist is built here directly from the four resource arrays
        // and shown.
        if (!Audio98887_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio98887_track_types, R.array.Audio98887_track_files);
            if (playlistExpandable) {
                // The playlist manager loads the cached playlist in the background.
                needRefreshAction = true;
                // A fresh start allows a cached playlist up to DateUtils.DAY_IN_MILLIS old, which
                // is 86,400,000 ms. When restoring track-info state, 0 is passed instead.
                long cachePeriod = !showingTrackInfo && !haveSavedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent(ACTION_LOAD, null, this, Audio98887_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
                loadIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.MAX_AGE_MILLISECS", cachePeriod);
                startService(loadIntent);
            } else {
                // The activity must do the expanding.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio98887/playlist_10";
                builder = builder.fromResources(this, R.array.Audio98887_track_files, R.array.Audio98887_track_titles, R.array.Audio98887_track_descriptions, R.array.Audio98887_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example when the activity is recreated during a
            // load. No new request is sent, and the result arrives through the receiver registered
            // in onStart. The flags are recomputed only when there is no saved state to restore
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio98887_track_types, R.array.Audio98887_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Brings the refresh animation back if an expansion is still running.
            if (Audio98887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();

        // Stores the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme colors at once; onToolbarSwatchReady may replace them when the toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the controls keep their background; the
        // foreground still goes to applyThemeColors, where -1 selects the theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on each start, so a change made elsewhere applies when
        // the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. serviceBindPending blocks a second bind, and onStop clears both
        // flags.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev485702.app442561.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The offline cache: once connected, the screen uses the shared cache file.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev485702.app442561.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start gets exactly one registration.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev485702.app442561.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev485702.app442561.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev485702.app442561.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev485702.app442561.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called after binding has begun, so until the service connects the controls show the idle
        // state.
        refreshNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to the cache file unless the manager is busy with a
        // load, expand or save of its own.
        if (playlistExpandable && !Audio98887_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancelling with true lets the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, so a bind still connecting is released too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are found again lazily. Clearing them also makes refreshNowPlaying reload
        // the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata lookup so its callback does not show a dialog after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.reload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the open dialog only while it shows. Otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs once per id. Closing or cancelling the info dialog clears
     * showingTrackInfo, so it is not reopened after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup and removes the dialog,
                // but only while a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider and text only when the value is non-empty; otherwise
                    // all three are GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Starts the metadata lookup when the progress dialog opens. Live streams use
                // StreamMetadataTask unless they failed before, assets read tags from the APK file,
                // and other items use UrlInfoTask. Every path ends by removing the progress dialog
                // on the UI thread.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream is queried only if it is not the last one that failed. A
                        // known failing stream gets empty metadata at once.
                        if (isNewTrackInfo(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamMetadataListener listener = new StreamMetadataListener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    if (metadata == null) {
                                        // Remember the failing stream so it isn't queried again.
                                        lastBadHtml = trackItem.uri;
                                        metadata = StreamMetadata.empty();
                                    }
                                    showTrackInfo(trackItem, metadata);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackTagsListener listener = new TrackTagsListener() {
                            @Override
                            public void onTagsRead(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // A non-empty tag title wins, otherwise the item's
                                            // title is used. The description always comes from the
                                            // item, and the shoutcast section stays empty for
                                            // files.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = trackItem.uri;
                                String subPath = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it is set
                                // and not empty. A playlist still loading (as after a rotation)
                                // gives none.
                                String path = subPath != null && !"".equals(subPath) ? subPath + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            fillTrackInfo(trackItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is turned off the item is removed; otherwise it is forced into the toolbar
        // with its icon.
        if (!shareIconEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The refresh item stays only when needRefreshAction is set, and a start that was waiting
        // on the menu begins here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the "on" item.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode without its own case check the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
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
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = handleOptionsItem(item.getItemId());
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns whether the item was consumed. The repeat items need a playlist. The shuffle items
     * still report false, so onOptionsItemSelected also passes them to the superclass.
     */
    private boolean handleOptionsItem(int id) {

        boolean showInterstitial = false;

        boolean itemClicked = true;
        switch (id) {
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemClicked = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemClicked = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemClicked = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemClicked = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemClicked = false;
                break;

            // The scroll position is saved first, so the list can return to it after the expanded
            // playlist replaces the adapter's data.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                showInterstitial = true;
                break;

            case R.id.share:
                // Uses the service's now-playing text when its player is prepared, appending the
                // URI for remote items. Otherwise it describes this playlist's current item.
                // Example: service title "Tune" on a remote item gives the listening_to text for
                // "Tune", a space, then the URI. If all of this stays empty, the theme title is
                // used.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = describeItem(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeResolver.getThemeTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                break;

            default:
                itemClicked = false;
                break;
        }

        if (showInterstitial) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return itemClicked;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: with the grant, the storage check continues for
        // the stored action; without it, the pending state is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    checkStoragePermissionForRingtone(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item position comes from pendingItemPosition, stored when the request began. The pending
     * state is cleared afterwards for every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * StreamMetadata.empty() is compared by identity as the marker for no data. With real
     * metadata, the title is the item title, two line separators, then the song, for example
     * "Radio One", blank line, "Tune". Five stat lines then fill the shoutcast section. Artist,
     * album and year are always blanked here.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // Any non-zero streamStatus counts as online; the listener counts and bitrate go into
            // formatted resource strings.
            sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task state at once, then posts the dialog swap to the main thread, because the
     * metadata listener may call in from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Hands the playlist over through the manager's static setter, which the SAVE action then
     * writes to the cache file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev485702.app442561.Audio98887.PlaylistManager.action.SAVE", null, this, Audio98887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        Audio98887_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to it as rewind and
                // skip. Otherwise only this playlist's current index moves, and the rows redraw to
                // show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and with the player. It returns whether any record changed, and onPostExecute then
     * redraws the rows. It reads the activity's fields from a background thread and checks
     * isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio98887 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item is used for
                    // comparison. isPlayingPlaylist also gates the status update at the end of the
                    // loop.
                    AudioItem serviceItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean currentItem = audioItem.isSameTrack(serviceItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            // A downloaded flag whose file is missing, or with caching off, is
                            // cleared.
                            if (item.downloaded) {
                                boolean ready = keepCache && activity.isCachedFileAvailable(item.fileName);
                                if (!ready) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean ready = keepCache && activity.isCachedFileAvailable(item.fileName);
                                if (ready) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            // Uses the status read before the updates above. A QUEUED item is
                            // downloaded when auto-download is on and it is remote and not live.
                            CacheItem.CacheStatus state = item.status;
                            if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                                if (!isPlayingPlaylist || !currentItem) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (isPlayingPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and status are reconciled with
                    // the files. Items that are already consistent skip the changed mark.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            if (item.downloaded) {
                                boolean ready = keepCache && activity.isCachedFileAvailable(item.fileName);
                                if (!ready) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean ready = keepCache && activity.isCachedFileAvailable(item.fileName);
                                if (ready) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Nothing is redrawn when the task was cancelled or no record changed.
            if (isCancelled() || !changed) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
