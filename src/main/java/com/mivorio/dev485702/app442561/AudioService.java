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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks (from the assets, from files or from the web) in the foreground, with
 * a notification naming the track. It is started with the PLAY, PAUSE, STOP, SKIP and REWIND
 * actions, bound by the screens, and tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Set by the noisy receiver, so unplugging headphones with nothing playing does not mark the
     * service Paused.
     */
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String CHANNEL_ID = "audio_playback";

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    /** The service that is running, told about playlists the managers load. */
    private static AudioService runningService;

    /** The kind of player the screens ask for; they pass 0, the one kind there is. */
    public int playerType;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioPlayer player;
    protected FocusHelper focusHelper;
    protected FocusState focusState = FocusState.NoFocusNoDuck;
    private AudioFocusRequest focusRequest;
    /**
     * True only while paused by a transient focus loss. Regaining focus then resumes.
     */
    private boolean pausedForFocusLoss;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    /** A track to play once its playlist, which this service did not hold, has been loaded. */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;
    private LocalBroadcastManager broadcastManager;

    /** Pauses when the sound is about to come out of the speaker, e.g. headphones unplugged. */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Sent as a PAUSE through onStartCommand, so it takes the same path as a PAUSE
                // from outside.
                onStartCommand(new Intent(getPauseAction()).putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true), 0, 0);
            }
        }
    };

    /** Asks the system for audio focus and passes on its changes. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The helper is built in onCreate, once the service has its context, so getSystemService
         * works here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * The request form is for Android 8 and later, the stream form for older releases.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChanged(focusChange);
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** The notification's priority while nothing plays. */
    int getIdlePriority() {
        return Notification.PRIORITY_LOW;
    }

    int getForegroundId() {
        return R.id.audio_playback_notification;
    }

    /** A playlist a manager has loaded; the service plays from it when it was waiting for it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A playlist a manager has expanded; the service plays from it when it was waiting for it. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Posted to the main thread, where the service's state changes, so managers may call from any
     * thread. Checked when the post runs: only the awaited id with a valid index plays. autoPlay
     * is cleared first, so a second arrival does nothing.
     */
    private static void handOver(final Playlist arrived) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.autoPlay && arrived != null && TextUtils.equals(arrived.id, service.autoPlayPlaylistId)
                        && arrived.isValidIndex(service.autoPlayIndex)) {
                    service.autoPlay = false;
                    service.playlist = arrived;
                    arrived.setCurrentIndex(service.autoPlayIndex);
                    service.startTrack();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything can post a hand-over.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new FocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed on Android 8 and later. Creating an existing channel again does not add a
            // second one.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Unregistered on the same application context in onDestroy. Unregistering on another
        // context would throw.
        getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        getApplicationContext().unregisterReceiver(noisyReceiver);
        // Cleared only when still this instance, so a newer service stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(!intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not recreated after the process is killed, so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX, or the current one when there is none. The track that is
     * playing goes on, and a paused one resumes; another track replaces it at once. A playlist
     * this service does not hold is first loaded through the PLAYLIST_LOAD_INTENT the request
     * carries.
     */
    void handlePlay(Intent intent) {
        // Keeps the last player type when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 means no index was given: play the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for another playlist never plays from the one held. It only waits for the load,
        // and without a load intent it does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                // The requested title shows while the playlist loads.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load leaves nothing waiting. The title already set stays.
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // With no index given, the request always counts as the same track.
        boolean sameTrack = index == -1 || AudioItem.areSameTrack(currentItem, playlist.getItem(index));
        // Asking for the track already under way changes nothing.
        if (sameTrack && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)) {
            return;
        }
        // A prepared, paused track resumes where it was. One paused while preparing has no player,
        // so it is started again below.
        if (sameTrack && playbackState == PlaybackState.Paused && isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    /**
     * Plays the track at the intent's address (its data), named by TITLE, as PLAY would: from the
     * playlist when it holds that address, else as a playlist of that one track.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        int index = playlist != null ? playlist.indexOfUri(url) : -1;
        // A uri the playlist lacks replaces the whole playlist with one of that track alone.
        if (index == -1) {
            playlist = new Playlist.PlaylistBuilder(null, null).addTracks(new String[] {url}, new String[] {intent.getStringExtra(EXTRA_TITLE)},
                    new String[] {""}, new String[] {AudioItem.TrackType.URL.name()}).build();
            index = 0;
        }
        // Passed on as TRACK_INDEX so handlePlay plays that track, not the current one.
        handlePlay(intent.putExtra(EXTRA_TRACK_INDEX, index));
    }

    /** Plays as PLAY would, but only when paused. */
    void playIfPaused(Intent intent) {
        // A stopped or playing service ignores it.
        if (playbackState == PlaybackState.Paused) {
            handlePlay(intent);
        }
    }

    private void startTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // The old player goes first, even when there is no track to follow.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // Sent before the new player exists, so position and duration read -1 until onPrepared.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title);
        // A new player for each track. A live stream's player refuses seeks.
        player = new AudioPlayer(item.type.isLiveStream());
        player.setAudioAttributes(audioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Relative to the playlist's folder when it has one, e.g. folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                file.close();
            } else {
                // A track downloaded to the offline cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
                String cachedPath = cache != null ? cache.getCachedPath(item.uri) : "";
                // The cached copy is used only when downloaded and on disk. Otherwise the player
                // gets the uri itself.
                player.setDataSource(cachedPath.length() > 0 ? cachedPath : item.uri);
            }
            // Preparing is set before prepareAsync, so a repeated PLAY is ignored and a PAUSE
            // releases the unready player.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the track stops the service and reports its title.
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        // Receivers see STATE_CHANGED with Stopped before the ERROR.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set first because setNotificationText posts only while isPrepared, which
        // needs it.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        startPlayback();
        onSessionUpdate(String.valueOf(mediaPlayer.getAudioSessionId()), mediaPlayer.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the playlist has no next track, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(currentItem);
        return true;
    }

    /** Starts the prepared player, in the foreground. */
    void startPlayback() {
        // Playback starts even when focus is refused. focusState then stays unfocused, and the
        // next start asks again.
        requestAudioFocus();
        player.start();
        // Going foreground on every start also refreshes the notification.
        startForeground(getForegroundId(), buildNotification());
    }

    /** Pauses what plays; when nothing plays, the service counts as paused unless told not to. */
    void pause(boolean pauseIfStopped) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A player still preparing cannot be paused, so it is released. A later PLAY prepares
            // the track again.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
            } else {
                releasePlayer();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Stopped && pauseIfStopped) {
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void stop() {
        // The player is released before focus is given back, then the service stops itself.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        onPlaybackStopped();
    }

    /** Moves on to the next track of the play order, or stops after the last. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            onPlaybackSkipped();
        } else {
            stop();
        }
    }

    void rewind() {
        if (playlist != null) {
            // startTrack plays whatever previous() leaves as the current item.
            playlist.previous();
            onPlaybackRewound();
        }
    }

    /** Leaves the foreground; the notification stays, showing the paused track. */
    protected void onPlaybackPaused() {
        // Called once Paused is set, so the rebuilt notification is not ongoing and can be swiped
        // away.
        stopForeground(false);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getForegroundId(), buildNotification());
    }

    protected void onPlaybackStopped() {
        // Removes the notification as well.
        stopForeground(true);
        stopSelf();
    }

    protected void onPlaybackSkipped() {
        startTrack();
    }

    protected void onPlaybackRewound() {
        startTrack();
    }

    /** Called with the now-playing title whenever it changes. */
    protected void onTitleChanged(String title) {
    }

    /** Called when a track is ready, with the player's audio session and the track's length. */
    protected void onSessionUpdate(String sessionId, long length) {
    }

    protected AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Built once and reused, because focus must be abandoned with the same request that
            // gained it.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Skipped while focused. On denial, focusState is left as it was.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(getAudioFocusRequest()) : focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // Only held focus is given back. If abandoning fails, focusState stays Focused.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(getAudioFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /** Another app takes the sound: pause, or play softer when it lets us duck; go on when it is back. */
    private void onFocusChanged(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            // Resumes only a track paused by a transient loss that still has a ready player.
            if (pausedForFocusLoss && playbackState == PlaybackState.Paused && isPrepared()) {
                setPlaybackState(PlaybackState.Playing);
                startPlayback();
            }
            pausedForFocusLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                // Ducks to 20% of full volume until focus comes back.
                player.setVolume(0.2f, 0.2f);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            // Worked out before pause changes the state. A permanent loss, or a loss while not
            // playing, does not resume on regain.
            pausedForFocusLoss = playbackState == PlaybackState.Playing && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            // false keeps a stopped service from being marked Paused.
            pause(false);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist mirrors the player's state.
            playlist.playerState = state;
        }
        // CURRENT_ITEM is null until the first track starts.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        onTitleChanged(nowPlayingText);
    }

    /** The notification's text; shown at once while the notification is up. */
    void setNotificationText(String text) {
        notificationText = text;
        // Otherwise the text waits for the next notification built.
        if (isPrepared()) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getForegroundId(), buildNotification());
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            // The playlist id is taken as the class name of the screen to open. Without an id the
            // intent names no screen.
            open.setClassName(this, playlist.id).putExtra("fromNotification", true);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(playbackState == PlaybackState.Playing)
                .setPriority(playbackState == PlaybackState.Playing ? Notification.PRIORITY_DEFAULT : getIdlePriority())
                .build();
    }

    private void broadcast(Intent intent) {
        // Every intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a player holds a ready track, playing or paused. */
    public boolean isPrepared() {
        // Preparing does not count, so duration and position stay -1 until onPrepared.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** True when the current track comes over the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The track's length in milliseconds, or -1 when not known. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 when not known. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Live streams and unready tracks ignore seeks, and then no POSITION_CHANGED is sent.
        if (isPrepared() && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setPlaylist(Playlist playlist) {
        // The player is left alone, so the track playing goes on.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a track waiting for its playlist still starts once the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Does nothing while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
