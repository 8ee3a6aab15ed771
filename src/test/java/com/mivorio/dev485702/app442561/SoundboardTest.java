/*
 * Robolectric tests of SoundboardService's commands: play a URL, pause, resume and stop, each sent
 * as a start intent the way another app would send it. AudioHost registers the chime media and
 * moves playback time forward. send() delivers every intent to the one service instance made in
 * setUp, so playback state carries over from one send to the next within a test.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";
    private ServiceController<SoundboardService> service;
    /**
     * The start id rises by one on each send, as the system gives each start call a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is created, so the media is registered for its first command.
        AudioHost.registerMedia();
        service = Robolectric.buildService(SoundboardService.class).create();
    }

    /** Starts the service with the one-second chime as an app would, and runs it as the system would. */
    private SoundboardService send(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(PREFIX + "soundboard.action." + action, Uri.parse("http://127.0.0.1:8385/audio/chime.wav"), app, SoundboardService.class)
                .putExtra(PREFIX + "extra.TITLE", "Chime"));
        // The intent the app sent is read back from the shadow application and delivered by hand.
        // Robolectric records startService calls but does not run onStartCommand itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        // Idling lets callbacks posted to the main looper run before the service's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    @Test
    public void aSoundSentByIntentPlays() {
        SoundboardService soundboard = send("URL");
        assertTrue(soundboard.isPlaying());
        Notification notification = shadowOf(soundboard).getLastForegroundNotification();
        assertEquals("Chime (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPlayingSoundSentAgainRestarts() {
        send("URL");
        // Plays 600 ms of the one-second chime, so the restart that follows must bring the
        // position back to 0.
        AudioHost.play(600);
        SoundboardService soundboard = send("URL");
        assertEquals(0, soundboard.getCurrentPosition());
        AudioHost.play(600);
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void aPausedSoundGoesOnWhereItPaused() {
        send("URL");
        AudioHost.play(300);
        SoundboardService soundboard = send("PAUSE");
        // Time that passes while paused must not move the position, so it stays at 300.
        AudioHost.play(300);
        assertTrue(soundboard.isPaused());
        assertEquals(300, soundboard.getCurrentPosition());
        send("PLAY");
        assertTrue(soundboard.isPlaying());
        assertEquals(300, soundboard.getCurrentPosition());
    }

    @Test
    public void aStoppedSoundPlaysFromTheStartWhenSentAgain() {
        send("URL");
        AudioHost.play(300);
        SoundboardService soundboard = send("STOP");
        assertTrue(soundboard.isStopped());
        send("URL");
        assertTrue(soundboard.isPlaying());
        assertEquals(0, soundboard.getCurrentPosition());
    }
}
