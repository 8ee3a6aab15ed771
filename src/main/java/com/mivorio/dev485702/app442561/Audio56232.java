/*
 * Runs an audio playlist screen: a list of tracks, transport buttons, a seek bar, per-track
 * long-press actions and a track-info dialog, with playback handed to a bound AudioService and
 * download state kept by a bound AudioCacheApi. onStart binds both services and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so service-driven UI
 * updates only arrive between those two calls. The playlist is built from resource arrays or
 * obtained through Audio56232_PlaylistManager, whose load and expand broadcasts replace the
 * playlist field, merge it with the service's playlist and refresh the RecyclerView adapter.
 * Shuffle and repeat modes live in shared preferences and are mirrored into both the activity's
 * playlist and the service's. Track info shows dialog 3 as a spinner while a metadata task runs,
 * then dialog 2 with the collected fields.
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
 * Receives row taps and row context menus from PlaylistAdapter and clicks from the music control
 * buttons; all three callbacks are wired to this instance in onCreate and refreshPlaylistView, and
 * every route to playback goes through playTrackAt or an intent to the bound service.
 */
public class Audio56232 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Context menu groups and permission request codes for setting sounds
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    // Reachability
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    private static boolean enabled = true;

    // Settings
    int activityIndex = -1;

    // Pending action
    private int pendingType = -1;
    /**
     * pendingType holds one of RINGTONE, NOTIFICATION or ALARM and pendingIndex the playlist index
     * while a permission dialog, the system write-settings screen or a runtime permission request
     * is outstanding; -1 in either field means nothing is waiting, and every outcome path resets
     * both to -1.
     */
    private int pendingIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Music controls background
    private int accentColor;

    // Status text
    private String statusText;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field doubles as its registration flag: onStart creates and registers a
     * receiver only while the field is null, and onStop unregisters it and sets the field back to
     * null, so repeated start/stop cycles never register one twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // For the toast
    private Toast toast = null;

    // Colors for indicator buttons
    private int activeColor = 0xdfffffff;
    /**
     * Both indicator colors are overwritten by applyThemeColors, which onCreate calls at its end
     * and onToolbarSwatchReady calls again, so these initial values only last until the first of
     * those runs.
     */
    private int inactiveColor =	0xdfffffff;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; nearly every playback path checks
     * it for null and silently does nothing without a service.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection callback arrives, while serviceBinding marks a
     * bindService call still in flight, so onStart and playTrackAt do not issue a second bind and
     * onStop knows a pending bind must also be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until the cache connection arrives and again after onStop; the download and delete
     * paths fall back to starting AudioCacheService with an intent when it is null, while cancel
     * and reset-progress simply skip.
     */
    private AudioCacheApi audioCacheService;
    private boolean cacheBound;

    // Private settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    private boolean currentTimeVisible = false;

    // Various data
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioCacheApi playlistHolder;

    /**
     * Created on the main thread with the activity, so Runnables posted here from task listeners
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // Menu item
    private MenuItem refreshMenuItem;
    private int startRotation = -1;

    /**
     * Set true when the activity hands over a non-configuration instance during a configuration
     * change and reset to false in every onPause.
     */
    private boolean inConfigChange;

    // State to handle playlist changes
    private boolean needsRefresh;
    /**
     * True when the refresh progress view was asked for before the options menu existed;
     * onCreateOptionsMenu then expands it, and showRefreshItem or hideRefreshItem clears it once
     * the menu item is available.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist is expanded through the playlist manager service rather than built
     * directly from resources; it decides between the two loading paths in onCreate and whether
     * onStop saves and onRestart reloads ads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * A track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
     * once, either when the service connects or when a playlist view refresh finds a stopped
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Cache-related variables
    private CacheSyncTask cacheTask;

    // For track info
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen; the dialog's button and cancel listener clear
     * it, and it is saved across recreation so a returning activity reloads with maxAge 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The track whose metadata is being fetched while the spinner dialog is up; onPrepareDialog(3)
     * reads it to choose the task, and it is parceled into saved state so a rotation mid-fetch can
     * restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The URI of the last live stream whose metadata lookup returned null; isNewTrackInfo compares
     * against it so that stream is not queried again, and volatile makes a write from whichever
     * thread runs the listener visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * These strings are filled by fillTrackInfo and the tag listener, read by onPrepareDialog when
     * dialog 2 is shown, and saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, if any; the spinner's cancel listener and onDestroy cancel it,
     * and the completion paths reset it to null.
     */
    MetadataTask currentTask;

    // Recycler view
    protected RecyclerView listView;
    /**
     * Used by saveListPosition and restoreScrollPosition to store and reapply the first fully
     * visible row across reloads.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(final int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int listIndex) {
        // A missing playlist or an index outside it gives no menu at all, so later handlers can
        // assume the index was valid when the menu was built.
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(listIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry is only offered on a device with a phone radio, matching the
            // check setRingtoneOrSound makes before accepting a ringtone request.
            if (hasTelephony()) {
                menu.add(RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance is shared by every instance of this activity.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, joining them with ", ", and
     * appends the URI for remote items; an item without a title yields just its URI, and a null
     * item yields empty text. For example, title "Song", artist "A", no album and year "1999"
     * gives "Song (A, 1999)". The text is finally passed as the argument of the listening_to
     * string resource.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                boolean haveArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean haveAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean haveYear = (audioItem.year != null) && (audioItem.year.length() > 0);

                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                trackText = audioItem.title;

                String extra = "";
                if (haveArtist || haveAlbum || haveYear) {
                    extra = " (";
                    if (haveArtist) {
                        extra += artistText;
                        if (haveAlbum) {
                            extra += ", " + albumText;
                        }
                        if (haveYear) {
                            extra += ", " + yearText;
                        }
                    } else if (haveAlbum) {
                        extra += albumText;
                        if (haveYear) {
                            extra += ", " + yearText;
                        }
                    } else if (haveYear) {
                        extra += yearText;
                    }
                    extra += ")";
                    trackText += extra;
                }
                if (audioItem.isRemote()) {
                    String sep = " ";
                    if (trackText.length() == 0) {
                        sep = "";
                    }
                    trackText += sep + audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the storage is mounted with read and write access, which writing a
        // sound file requires.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is a special permission the user toggles in system
     * settings, checked with Settings.System.canWrite; on earlier releases it is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the requested sound type and row, then asks the user to confirm; the positive button
     * opens the system screen for granting write-settings access to this package with request code
     * 50, and onActivityResult resumes from there, while the negative button, any other button or
     * cancelling the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev485702.app442561"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    // Try again
                    requestRingtonePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // super still runs for every request code, so results meant for the parent class are not
        // swallowed here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index resolves to an item,
     * the item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows its own toast. On success the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, whose result comes back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(final int listIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone type needs telephony.
                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", track);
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
            // isPlayingCurrentPlaylist compares playlists only, so a paused or stopped service
            // holding this playlist still receives the rewind action.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound type first needs write-settings access and then storage permission:
                // with settings access present the flow goes straight to the storage check,
                // otherwise the write-settings confirmation is shown first and onActivityResult
                // continues from there.
                case RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, id);
                        }
                    }
                    return true;
                case NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION, id);
                        }
                    }
                    return true;
                case ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM, id);
                        } else {
                            requestWriteSettingsPermission(ALARM, id);
                        }
                    }
                    return true;
                // Shares the same description text describeTrack builds, falling back to the theme
                // title when it comes back empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackText = describeTrack(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeResolver.getThemeTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
                    return true;
                // Stores the item and shows the spinner dialog; onPrepareDialog(3) then picks and
                // starts the metadata task for this item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // For a remote, non-live track, queues a download whose completion fires a
                // PendingIntent that plays this row from this playlist; the play intent also
                // carries a nested PendingIntent that reloads the playlist file for the service.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next keep this
                                // PendingIntent and the nested load PendingIntent from matching
                                // each other or older ones; with flags 0 a matching existing
                                // PendingIntent would be reused with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                // Set up pending intent to play the track when cached
                                final Intent intent = new Intent("com.mivorio.dev485702.app442561.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", id);
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_MANAGER_PREFIX", Audio56232_PlaylistManager.getPrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio56232_PlaylistManager.createLoadIntent(this, "Audio56232_playlist.json");
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                // Download the track to the cache and play when done
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download and autoplay data are sent to AudioCacheService as
                                    // an intent, which starts it if needed.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final String from = audioItem.uri;
                                        final Intent cacheIntent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", from);
                                        cacheIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Queues a download with autoplay off, again only for remote tracks that are not
                // live streams.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev485702.app442561.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while it is unbound.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Groups 14 and 15 share one action: the row becomes current and is played from
                // the service's start logic.
                case 14:
                    // Continue
                case 15:
                    // Play again
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause acts only when this row is the service's current track of this same
                // playlist; autoplay is switched off so the service does not resume or advance on
                // its own.
                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // For the row the service is currently on, playback seeks to 0 and the stored
                // position is zeroed; for any other row only the stored position in the cache is
                // zeroed, which needs the bound cache service. Rows are redrawn only when
                // something changed.
                case 18:
                    // Reset progress
                    if (audioService == null) {
                        return true;
                    }
                    if (playlist == null) {
                        return true;
                    }
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        }

                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is unbound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56232_activity_title);

        // Music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // music_controls is a stub inflated into R.layout.music_controls. setInflatedId(NO_ID) keeps
        // the stub's own id on the inflated view, which is how onToolbarSwatchReady finds it
        // later.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; if there is none, the stub is hidden so no empty
            // space is kept.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next button
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle button
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat button
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Assign an adapter to the list
        listView = (RecyclerView)(findViewById(R.id.recycler));
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // -1 means the theme index has not been resolved yet.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }

        boolean isRetained = false;
        if (savedState != null) {
            // If we are returning, re-establish whether we are showing/fetching track info
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // isRetained marks a recreation while track info was showing or being fetched; it
            // forces maxAge to 0 below.
            isRetained = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");

            // Get track item we may have been in the process of getting info for
            pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isRetained = true;
            }

            // Restore metadata strings
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedState.getString("StatusText");
            // Reapplies the saved title to the track title view so it is not blank until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested; a value of 0 or more is played once the service
            // and playlist are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is already loading one, load the playlist or create it
        if (!Audio56232_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56232_track_types, R.array.Audio56232_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 60 × 60 × 24 × 1000 = 86,400,000 milliseconds, one day, is passed to the manager
                // as the maximum age; it becomes 0 when track info was showing or being fetched.
                long maxAge = ((!showingTrackInfo) && (!isRetained)) ? (60L * 60L * 24L * 1000L) : 0L;
                // Load the playlist in the background
                final Intent loadIntent = new Intent("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.action.LOAD", null, this, Audio56232_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", "Audio56232_playlist.json");
                loadIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Load the default playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio56232/playlist_40";
                builder = builder.fromResources(this, R.array.Audio56232_track_files, R.array.Audio56232_track_titles, R.array.Audio56232_track_descriptions, R.array.Audio56232_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation the values
            // restored from saved state are kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56232_track_types, R.array.Audio56232_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio56232_PlaylistManager.isExpanding(this)) {
                // The list is expanding
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remember starting rotation
            startRotation = display.getRotation();
        }

        // Load defaults in case there's no service yet
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called when the dialog is created, not when it is displayed
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Set up the custom view
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = dialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (currentTask != null) {
                            // Cancel task
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //  Set up share item in action bar
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            // Clearing the reference stops showRefreshItem and hideRefreshItem from touching an
            // item that was removed from the menu.
            refreshMenuItem = null; 
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdController.loadDefaultAds();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            // Cancel task
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear service reference 
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The scroll position is saved first, so restoreScrollPosition returns the list to the
            // same row after the expanded playlist arrives.
            case R.id.refresh:
                // Save the current list position
                saveListPosition();
                // User asked to refresh the playlist
                expandPlaylist();
                consumed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.share:
                // Share the currently playing song
                String trackText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0)
                        && (!text.equals(getString(R.string.no_track)))
                        ) {
                        trackText += getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Share description of track
                        trackText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ThemeResolver.getThemeTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                this.startActivity(shareIntent);
                consumed = true;
                break;

            default:
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        inConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headerTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (headerTitle != null) {
                        String titleText = trackInfoTitle;
                        // A track without a title shows the track_has_no_title string instead of
                        // an empty header.
                        if ((titleText == null) || (titleText.length() == 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        headerTitle.setText(titleText);
                    }
                    View headerArtist = trackInfoView.findViewById(R.id.artist_heading);
                    View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerArtist != null) {
                            headerArtist.setVisibility(View.VISIBLE);
                        }
                        if (lineArtist != null) {
                            lineArtist.setVisibility(View.VISIBLE);
                        }
                        if (textArtist != null) {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerArtist != null) {
                            headerArtist.setVisibility(View.GONE);
                        }
                        if (lineArtist != null) {
                            lineArtist.setVisibility(View.GONE);
                        }
                        if (textArtist != null) {
                            textArtist.setVisibility(View.GONE);
                        }
                    }
                    View headerAlbum = trackInfoView.findViewById(R.id.album_heading);
                    View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerAlbum != null) {
                            headerAlbum.setVisibility(View.VISIBLE);
                        }
                        if (lineAlbum != null) {
                            lineAlbum.setVisibility(View.VISIBLE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerAlbum != null) {
                            headerAlbum.setVisibility(View.GONE);
                        }
                        if (lineAlbum != null) {
                            lineAlbum.setVisibility(View.GONE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }
                    View headerYear = trackInfoView.findViewById(R.id.year_heading);
                    View lineYear = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerYear != null) {
                            headerYear.setVisibility(View.VISIBLE);
                        }
                        if (lineYear != null) {
                            lineYear.setVisibility(View.VISIBLE);
                        }
                        if (textYear != null) {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerYear != null) {
                            headerYear.setVisibility(View.GONE);
                        }
                        if (lineYear != null) {
                            lineYear.setVisibility(View.GONE);
                        }
                        if (textYear != null) {
                            textYear.setVisibility(View.GONE);
                        }
                    }
                    View headerStream = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineStream = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textStream = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerStream != null) {
                            headerStream.setVisibility(View.VISIBLE);
                        }
                        if (lineStream != null) {
                            lineStream.setVisibility(View.VISIBLE);
                        }
                        if (textStream != null) {
                            textStream.setText(trackInfoShoutcast);
                            textStream.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerStream != null) {
                            headerStream.setVisibility(View.GONE);
                        }
                        if (lineStream != null) {
                            lineStream.setVisibility(View.GONE);
                        }
                        if (textStream != null) {
                            textStream.setVisibility(View.GONE);
                        }
                    }
                    View headerDescription = trackInfoView.findViewById(R.id.description_heading);
                    View lineDescription = trackInfoView.findViewById(R.id.description_line);
                    final TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerDescription != null) {
                            headerDescription.setVisibility(View.VISIBLE);
                        }
                        if (lineDescription != null) {
                            lineDescription.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; ScrollView clamps scrollTo to the content's size, so
                                // scrolling before layout would leave it at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerDescription != null) {
                            headerDescription.setVisibility(View.GONE);
                        }
                        if (lineDescription != null) {
                            lineDescription.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams get station statistics from StreamMetadataTask, unless this URI
                    // already failed. Files get tag data from AssetInfoTask or UrlInfoTask. Every
                    // path ends in showTrackInfo or an error toast that removes the spinner.
                    if (item.type.isLiveStream()) {
                        // A stream that already gave no metadata skips the network lookup and
                        // shows the dialog with empty statistics at once.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            // Start a task to look for any metadata for the stream
                            StreamMetadataListener listener = new StreamMetadataListener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata result) {
                                    if (result == null) {
                                        // Remember that this address gave no metadata
                                        lastBadHtml = item.uri;
                                        result = StreamMetadata.empty();
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            // No shoutcast stream
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Tag-reading listener for files and URLs: it clears the task state
                        // immediately, then on the main thread swaps the spinner for the info
                        // dialog.
                        pendingTrackInfoItem = item;
                        // The file's tags show (the track's own title where the file has none)
                        // with the track's description.
                        TrackTagsListener listener = new TrackTagsListener() {
                            @Override
                            public void onTagsRead(final String title, final String album, final String artist, final String year) {
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // fillTrackInfo with null resets the title to the
                                            // item's, clears artist, album and year and sets the
                                            // description; the tag values then overwrite them, the
                                            // title only when non-empty. For example, tags with
                                            // title "" keep the item's own title.
                                            fillTrackInfo(item, null);
                                            if ((title != null) && (title.length() > 0)) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when there is one;
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                        // folder opens "a.mp3" alone.
                        if (item.isAsset()) {
                            // Local asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String assetFileName = item.uri;
                                // A playlist still loading (as after a rotation) gives no folder.
                                String audioFolderName = (playlist != null) ? playlist.folder : null;
                                // Get asset path name
                                if (audioFolderName != null) {
                                    if (!"".equals(audioFolderName)) {
                                        assetFileName = audioFolderName + "/" + assetFileName;
                                    }
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
                            } catch (IOException ioe) {
                                // The spinner is removed and an error toast shown on the main
                                // thread, and the task state is cleared so no later callback
                                // expects this fetch.
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio56232.this, R.string.id3_tags_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // External URL
                            UrlInfoTask task = new UrlInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Show error since there is no track to work with
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio56232.this, R.string.id3_tags_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Update menu check states
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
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
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent intent = new Intent("com.mivorio.dev485702.app442561.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The offline cache: once connected, the screen uses the shared cache file.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev485702.app442561.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Set up the broadcast receiver to follow service activity
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up the broadcast receiver to follow playlist manager activity
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio56232_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it does not finish against an unbound cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding stops the AudioServiceReceiver updates. The service keeps its own lifetime if
        // it was started. A bind still connecting is released too.
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Stop listening for receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dereference views
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a stopped screen does not expand the refresh view when
        // its menu is next created.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int accentColor, final int primaryColor) {
        // -1 means no accent color was extracted, so the controls keep their current background.
        if (accentColor != -1) {
            this.accentColor = accentColor;
            // Update music controls background color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate calls setHasFixedSize on R.id.recycler without a null check, so this layout
        // must contain that view.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(final int primaryColor) {
        // Indicator colors 
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)  {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)  {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Reads the stored enum name with OFF as the default; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The stored preference wins; only when it is null does the mode come from the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to repeat mode off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to sequential mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * False for a null URI or for the URI that last returned no stream metadata, which makes the
     * caller skip the lookup.
     */
    private boolean isNewTrackInfo(final String trackUri) {
        return (trackUri != null) && !trackUri.equals(lastBadHtml);
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class, so the saved row index is not
        // shared with other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scroll the list to the saved position
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Remember the scroll position
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list, and is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // can be stopped.
                    ed.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist object itself is handed over
     * through the manager's static setPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.action.SAVE", null, this, Audio56232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", "Audio56232_playlist.json");
        Audio56232_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and
     * context-menu listener; later calls swap in the current playlist. The scroll position is then
     * restored and a pending auto-play is resolved.
     */
    private void refreshPlaylistView() {
        if (listView == null) {
            return; 
        }
        // Pass context, listeners, data and list item layout
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(Audio56232.this, Audio56232.this, Audio56232.this, playlist, R.layout.audio_list_row_audio56232));
        } else {
            // Swap out the underlying playlist
            final PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Auto-play request
        if (playlist != null) {
            if (audioService != null) {
                // An explicit track beats autoPlayPending; playback starts only when the service
                // is stopped, or paused on a different playlist, and the flags are cleared either
                // way so auto-play happens at most once. For example, a service paused on this
                // same playlist with autoPlayTrack 2 plays nothing and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    // Check if the current service is playing the new playlist
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()
                                && (!isCurrentPlaylist)))
                        ) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // Check if the current service is playing the new playlist
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if ((audioService.isStopped()) || ((audioService.isPaused()
                                    && (!isCurrentPlaylist)))
                            ) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Makes the row current in the playlist, fetches the item through the adapter and, when both
     * the item and the service exist, sends the playlist with a play intent for this index;
     * nothing is sent without a service.
     */
    private void playTrackAt(int listIndex) {
        AudioItem audioItem = null;

        // Make the playlist current, if needed
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        // Send item for playback
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(listIndex);
        }
        if (audioItem != null) {
            // Send the currently selected playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev485702.app442561.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // Title will be refreshed on next bind
                titleView = null;

                // Binding with the same intent that started playback reconnects if the earlier
                // bind was released; a bound screen just redraws its controls.
                if (!serviceBound) {
                    // Bind to the audio service
                    int flags = Context.BIND_AUTO_CREATE;
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, flags);
                } else {
                    // Update the view
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when both references exist and isSamePlaylist matches the service's playlist to
     * this one; it does not look at whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        boolean isCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentPlaylist) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist the bar
     * tracks the service's duration and position and a one-second progressRunner chain is started
     * while playing; otherwise the bar is disabled and every control is reset to the no-track
     * state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                && (isPlayingCurrentPlaylist())
                ) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the title
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    // -1 means the service reports no position, which is displayed as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 likewise shows as 0:00.
                    String totalTime = ((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(totalTime);
                    // Update again in a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by progressRunner or by
                        // broadcasts arrives with fromUser false and must not seek playback back
                        // to itself.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the chain ends when playback
     * stops, when the service reference is null or when onStop has cleared seekBar.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Post another update if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The text view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            // Set the current time
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // Set the total time
            totalTimeView.setText(text);
        }
    }

    /**
     * Called on a stopped state to zero the bar and the elapsed time without touching the duration
     * text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Each run shows or hides the elapsed time from the flag and then flips the flag; starting
     * from false the first run hides the time and the next shows it, giving a blink while
     * BlinkController keeps calling it.
     */
    private BlinkController hideTimeRunner = new BlinkController(new Runnable() {
        // Blink the currentTimeView control
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    private void startBlinking() {
        if (hideTimeRunner != null) {
            hideTimeRunner.start();
        }
    }

    private void showCurrentTime() {
        // Does nothing until the elapsed-time view has been cached; otherwise it stops the blink
        // and forces the time visible.
        if ((hideTimeRunner != null) && (currentTimeView != null)) {
            // Stop blinking and leave the time visible
            hideTimeRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause is visible; the pause button shows only when the service is
     * playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show as playing for the current service playlist
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Maps the three RingtoneManager types to their labels; any other value throws, so callers
     * must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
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

    /**
     * statusText keeps the text even when the view is missing, and it is what onSaveInstanceState
     * stores.
     */
    private void setTrackTitle(String text) {
        // Set the text
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the
     * mode's name under REPEAT_MODE; a null or empty message, as from the options menu, shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save for the future
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; the final SRC_IN color filter uses the active color
     * for ONE_TRACK and ALL_TRACKS and the inactive color otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is reshuffled whenever shuffle is turned on. The service's playlist
     * is reshuffled only when hasSameOrder reports a different order from the activity's playlist,
     * or when the activity has none. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save for the future
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active color; the other modes restore the
     * shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast instance is reused, so rapid toggles update a single toast instead of queueing
     * several.
     */
    private void showToast(String text) {
        // Reuse the toast if possible
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A named preferences file shared by every screen that opens the same name; it holds the
     * repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev485702.app442561.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When it is missing, a rationale dialog
     * or the system prompt is shown and the method returns early, leaving the pending fields for
     * onRequestPermissionsResult; the sound type itself is the request code. When granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(final int type, final int index) {
        // Set the pending action
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               ) {
                // Need to show a request rationale dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingType still holds the type recorded above, so the result
                                // callback can map the request code back to the sound type.
                                ActivityCompat.requestPermissions(Audio56232.this, permissions, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            } else {
                // Request permission
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
        } else {
            // Write file to storage
            switch (type) {
                case RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        // Reset pending action info
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, id and current modes, then
     * starts EXPAND with the resource array ids and the file name; the manager saves after
     * expanding and the result arrives as the PLAYLIST_EXPANDED broadcast. The application context
     * ties the intent to no particular activity instance.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56232_PlaylistManager.class);
        // Prepare the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio56232/playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio56232_PlaylistManager.setPlaylist(builder.build());
        // Get the playlist info from resources
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56232_track_files);
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56232_track_titles);
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56232_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56232_track_types);
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.FILENAME", "Audio56232_playlist.json");
        expandIntent.putExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh item
        showRefreshItem();
    }

    /**
     * Without a menu item yet, refreshPending stays true so onCreateOptionsMenu can expand the
     * progress view once the menu exists.
     */
    private void showRefreshItem() {
        refreshPending = true;
        // Show the progress action view
        if (refreshMenuItem != null) { 
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
    }

    private void hideRefreshItem() {
        // Remove the progress action view
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Non-empty stream metadata puts the current song title under the track title after a blank
     * line and builds five lines of stream statistics: online or offline, current and unique
     * listeners, peak, maximum and bitrate. For example, streamStatus 1 selects the online text.
     * Empty or null metadata leaves just the track title and no statistics; artist, album and year
     * are always cleared.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata result) {
        String shoutcastDescription;
        // The comparison with StreamMetadata.empty() is by reference, matching the placeholder the
        // stream path passes when there was no data.
        if ((result != null) && (result != StreamMetadata.empty())) {
            String newLineText = System.getProperty("line.separator");
            // The song title goes below the title, separated by a blank line, when present.
            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newLineText + newLineText + result.getSongTitle() : item.title;
            shoutcastDescription = "";
            shoutcastDescription += getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastDescription += newLineText;
            shoutcastDescription += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            shoutcastDescription += newLineText;
            shoutcastDescription += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            shoutcastDescription += newLineText;
            shoutcastDescription += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            shoutcastDescription += newLineText;
            shoutcastDescription += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }
        trackInfoShoutcast = shoutcastDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task state is cleared immediately; the dialog swap from spinner to info runs on the main
     * thread with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                // Replace the spinner dialog with the metadata dialog
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // Set the view to the scroll origin
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * A cached file only counts as present when the cache service can supply its path and the file
     * exists on disk; a null or empty name is never present.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * When the service holds a different object that represents the same playlist, its current
     * track is carried into the new playlist: the service's index is kept while it still points at
     * the service's current item, otherwise the item is looked up by indexOf and then by URI. For
     * example, an index 4 whose item moved to row 6 becomes 6. An index that stays invalid leaves
     * the new playlist's own index; a different playlist returns without touching the service.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied so the list can show the service's current state for
                // its rows.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply hands it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its button argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(listener);
        dialogBuilder.setNegativeButton(listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /** The cache file is read: its entries are checked against the files and the player. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent updateIntent) {
            syncCache();
        }
    }

    /**
     * Starts a CacheSyncTask that reconciles cache records with files and player state off the
     * main thread; cacheTask keeps the reference so onStop can cancel it.
     */
    private void syncCache() {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Handles the audio service's state, position, now-playing text and error broadcasts; all of
     * them are ignored while the service holds a different playlist from this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent updateIntent) {
            String action = updateIntent.getAction();
            // Only interested in updates from the current player
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = updateIntent.getStringExtra("com.mivorio.dev485702.app442561.extra.STATE");
                updateIntent.getIntExtra("com.mivorio.dev485702.app442561.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateText);
                switch (state) {
                    // While preparing, the pause button already shows and the time resets to 0:00
                    // with the blink stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player blanks the title unless it already shows the placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    // A paused player keeps the play button visible and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time to indicate paused
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Notify the list adapter of the state change
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev485702.app442561.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = updateIntent.getIntExtra("com.mivorio.dev485702.app442561.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                }
            } else if ("com.mivorio.dev485702.app442561.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder; a non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows the
                // placeholder.
                String nowPlayingText = updateIntent.getStringExtra("com.mivorio.dev485702.app442561.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        ) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev485702.app442561.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev485702.app442561.broadcast.ERROR".equals(action)) {
                // An asynchronous error occurred.  Show the error message
                String errorMessage = updateIntent.getStringExtra("com.mivorio.dev485702.app442561.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev485702.app442561.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No UI feedback
            } else if ("com.mivorio.dev485702.app442561.SetRingtoneService.ERROR".equals(action)) {
                // No UI feedback
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field, keeps
     * the stored modes, is merged with the service's playlist and redrawn. A missing playlist
     * triggers an expansion from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one; a service without a playlist also counts as current.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio56232_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Get the current track from the service playlist
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded path saves here; the expand path asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking time after the
                    // redraw.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create the playlist from resources
                expandPlaylist();
            } else if ("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio56232_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Get the current track from the service playlist
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshItem();
            } else if ("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev485702.app442561.Audio56232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field of the same name, so the track title is
                // left untouched.
                String statusText = intent.getStringExtra("com.mivorio.dev485702.app442561.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Cancel visible progress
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
     * The binder's reference field supplies the service object. When the service already holds a
     * non-empty playlist matching this one, the activity adopts that object so both share one
     * playlist; otherwise the activity's playlist is sent. A pending auto-play then starts, with
     * the explicit track taking priority.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).reference.get();
            serviceBound = true;

            // Set up UI to match the bound service
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if ((currentList != null) && (currentList.size() != 0)) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(currentList);
                        if (isCurrentPlaylist) {
                            playlist = currentList;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentList);
                            }
                        }
                    } else {
                        // Send the playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheApi)((ServiceBinder)binder).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56232_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService is not cleared here; onStop clears it when it unbinds.
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Reconciles each playlist item's cache record: a downloaded flag is cleared when caching is
     * off or the file is gone, a DOWNLOADED status gains the flag or falls back to NONE, queued
     * items start downloading when auto-download is on, and stale PLAYING or STREAMING marks
     * become STOPPED. With a service, the current track then gets STREAMING, PLAYING or PAUSED.
     * Any change makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask <Void, Void, Boolean> {
        Audio56232 activity;

        @Override
        protected final Boolean doInBackground(Void... arg) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Audio cache service is up
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A non-current playlist uses AudioItem.empty(), so isSameTrack matches
                    // against the empty item below.
                    AudioItem currentTrackItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked on each item, so cancelling from onStop ends the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentTrackItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                // There is a cache item for this uri
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check whether the downloaded file is still there
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                    || (status == CacheItem.CacheStatus.STREAMING))
                                    && ((!currentPlaylist) || (!currentTrack))
                                    ) {
                                    // No longer playing this item
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service directly: streaming or
                            // local playback while playing, PAUSED while paused, and no change
                            // when stopped.
                            if (currentPlaylist && currentTrack) {
                                // Set appropriate play/pause status indication 
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag reconciliation runs; continue
                    // skips items that need no change so they do not set the change flag.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Rows are redrawn only for an uncancelled run that changed something and while the
            // list view still exists.
            if (!isCancelled() && changed.booleanValue() && (activity.listView != null)) {
                // Force a list refresh
                final RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
