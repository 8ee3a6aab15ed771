/*
 * Drives Audio98887 and the AudioService it binds through AudioHost. Each check builds the screen
 * with start, which runs the services once so the screen's requests reach the service. It then
 * clicks rows or menu items and runs the services again before reading the service's state. TRACKS
 * is the list in adapter order, so a row position maps to a title, as position 2 to Chime. The
 * service is bound in setUp, and bound anew in the check that destroys the screen.
 */
package com.mivorio.dev485702.app442561;

import static com.mivorio.dev485702.app442561.AudioHost.adapter;
import static com.mivorio.dev485702.app442561.AudioHost.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Audio98887Test {
    /**
     * In adapter order, positions 2 and 4, clicked below, are Chime and Episode 2, and position 8
     * is Serenade, the last.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Chime", "Episode 1", "Episode 2", "Episode 3", "Episode 4", "Loopback Radio", "Serenade");
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        service = AudioHost.bindAudioService();
    }

    private ActivityController<Audio98887> start(Intent intent) throws Exception {
        ActivityController<Audio98887> screen = Robolectric.buildActivity(Audio98887.class, intent).setup().visible();
        AudioHost.runServices(service);
        return screen;
    }

    private void restart(ActivityController<Audio98887> screen) throws Exception {
        // Only ends the screen and lets the services react; the caller binds or builds whatever
        // comes next.
        screen.pause().stop().destroy();
        AudioHost.runServices(service);
    }

    private void tap(Audio98887 screen, int id) throws Exception {
        AudioHost.tap(screen, id, service);
    }

    @Test
    public void aPlayingTrackKeepsTheServiceInTheForegroundWithItsName() throws Exception {
        Audio98887 screen = start(null).get();
        screen.onItemClick(2);
        AudioHost.runServices(service);
        // The foreground notification's text carries the playing title, and pausing must take the
        // service out of the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isForegroundStopped());

        tap(screen, R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        Audio98887 screen = start(null).get();
        screen.onItemClick(2);
        AudioHost.runServices(service);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime http://127.0.0.1:8385/audio/chime.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The rules the jobs rest on.

    @Test
    public void whatFollowsTheLastTrackFollowsTheRepeatMode() throws Exception {
        // With repeat off, once Serenade at position 8 is played through, the service stops. With
        // repeat single, Serenade starts again. With repeat all, set while it plays, the list
        // wraps to Tone A at position 0.
        Audio98887 screen = start(null).get();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        screen.onItemClick(8);
        AudioHost.runServices(service);
        play(1000);
        assertTrue(service.isStopped());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        screen.onItemClick(8);
        AudioHost.runServices(service);
        play(1000);
        assertEquals("Serenade", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        play(1000);
        assertEquals("Tone A", service.getCurrentItem().title);
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAnotherOrderThenStops() throws Exception {
        Audio98887 screen = start(null).get();
        // played starts equal to TRACKS so the loop runs at least once. It runs again, up to five
        // rounds, only while a drawn order came out the same as the list.
        List<String> played = TRACKS;
        // A new order is drawn each time shuffle is turned on; the list order itself may be drawn.
        for (int tries = 0; played.equals(TRACKS) && tries < 5; tries++) {
            // Each round turns shuffle off, starts position 0, then turns shuffle on, so every
            // round records Tone A first.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            screen.onItemClick(0);
            AudioHost.runServices(service);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            played = new ArrayList<>();
            while (service.isPlaying()) {
                played.add(service.getCurrentItem().title);
                // A live stream plays on until the user moves on.
                if (service.getCurrentItem().type.isLiveStream()) {
                    tap(screen, R.id.next);
                } else {
                    // Other tracks are played through their full duration so the service moves on
                    // by itself; the loop ends when the service stops after the last one.
                    play(service.getDuration());
                }
            }
        }
        // Together these require a different order, nine entries and the same nine titles, so no
        // track is played twice or missed.
        assertNotEquals(TRACKS, played);
        assertEquals(TRACKS.size(), played.size());
        assertEquals(new HashSet<>(TRACKS), new HashSet<>(played));
    }

    @Test
    public void podcastEntriesPlayFromTheirEnclosures() throws Exception {
        Audio98887 screen = start(null).get();
        // Position 4 is Episode 2: its uri and description come from the podcast entry, and its
        // measured duration is 1000.
        AudioItem episode = (AudioItem) adapter(screen).getItem(4);
        assertEquals("http://127.0.0.1:8385/audio/episode_2.wav", episode.uri);
        assertEquals("The second episode.", episode.description);
        screen.onItemClick(4);
        AudioHost.runServices(service);
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void theServiceLoadsAPlaylistItDoesNotHoldBeforePlayingFromIt() throws Exception {
        // The screen is built and destroyed, then a new service is bound that has not loaded this
        // screen's list.
        restart(start(null));
        Context app = RuntimeEnvironment.getApplication();
        service = AudioHost.bindAudioService();
        // The PLAY intent names track index 2, the playlist id (the activity's class name), and a
        // PendingIntent for Audio98887_PlaylistManager's load intent on Audio98887_playlist.json.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", Audio98887.class.getName())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, Audio98887_PlaylistManager.createLoadIntent(app, "Audio98887_playlist.json"), 0));
        // onStartCommand is called directly, with flags 0 and start id 1; after the services run,
        // index 2 of the loaded list, Chime, must be playing.
        service.onStartCommand(play, 0, 1);
        AudioHost.runServices(service);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void noisyOutputAndLostFocusPausePlayback() throws Exception {
        Audio98887 screen = start(null).get();
        screen.onItemClick(1);
        AudioHost.runServices(service);
        // The broadcast reaches its receiver only when the main looper runs, hence the idle before
        // the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        tap(screen, R.id.play);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last audio focus request, the one made when play resumed; a
        // transient loss must pause and a gain must resume.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }
}
