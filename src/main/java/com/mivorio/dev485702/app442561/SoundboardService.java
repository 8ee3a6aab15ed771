/*
 * Runs soundboard playback on top of AudioService with its own action strings, notification
 * priority and foreground id, and restarts a sound from zero when play arrives while it is already
 * playing. Start intents go through onStartCommand, which maps each action string to one
 * base-class operation. The noisy-output receiver feeds a pause intent into that same method.
 * Audio focus is a transient, duckable gain, and focusState changes only when the helper reports
 * success.
 */
package com.mivorio.dev485702.app442561;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev485702.app442561.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev485702.app442561.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev485702.app442561.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev485702.app442561.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev485702.app442561.soundboard.action.REWIND";
    }

    @Override
    final int getIdlePriority() {
        return Notification.PRIORITY_MAX;
    }

    @Override
    final int getForegroundId() {
        return 1;
    }

    /**
     * This hook and the next three are empty, so pause, stop, skip and rewind add nothing beyond
     * what the base class does.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    final void handlePlay(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            // Seeking happens only when the player reports SEEK_TO; without it the base handling
            // runs with no rewind.
            player.seekTo(0);
        }
        super.handlePlay(intent);
    }

    @Override
    protected final void onTitleChanged(String title) {

    }

    @Override
    protected final void onSessionUpdate(String sessionId, long length) {

    }

    /**
     * Built lazily by getAudioFocusRequest and then reused, so abandonAudioFocus passes the same
     * request object that was granted.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // GAIN_TRANSIENT_MAY_DUCK suits short sounds; accepting delayed gain requires a change
            // listener, which focusHelper supplies, and pausing when ducked makes the system
            // report ducking to that listener instead of lowering the volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(audioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        boolean granted = false;
        // AudioFocusRequest exists only from API 26, so older versions use the hint-only overload
        // with the same gain type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An already Focused service skips the request, so repeated play calls do not ask
            // twice; a refusal or missing helper leaves focusState untouched.
            if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.requestFocus(getAudioFocusRequest())) {
                granted = true;
            }
        } else if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            granted = true;
        }
        if (granted) {
            focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        boolean released = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a Focused service abandons, and it passes the cached request so the system can
            // match it.
            if (focusState == AudioService.FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(getAudioFocusRequest())) {
                released = true;
            }
        } else if (focusState == AudioService.FocusState.Focused && focusHelper != null && focusHelper.abandonFocus()) {
            released = true;
        }
        if (released) {
            // If abandoning fails, focusState stays Focused and a later call tries again.
            focusState = AudioService.FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A registration failure is swallowed, and the service then gets no noisy-output
            // pauses.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example after a failed registration, and that is swallowed here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never sent; it goes straight to onStartCommand, which dispatches
                // on the action alone.
                Intent serviceIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev485702.app442561.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once MediaPlayer has finished preparing: the state becomes Playing and the
        // notification shows the title with the localized playing label before startPlayback is
        // called.
        setPlaybackState(AudioService.PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unknown action fall through with no effect.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev485702.app442561.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev485702.app442561.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pause(false);
            } else if ("com.mivorio.dev485702.app442561.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service until a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

}
