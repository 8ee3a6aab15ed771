/*
 * Runs each scenario the audio screens share once per screen class, with each parameter row giving
 * the screen's name, the titles it must list in order, and the index of its two-second track.
 * Before every test the local server on port 8385 is started, media lengths are registered and a
 * fresh AudioService is bound through AudioHost. Screens are built by name, and
 * AudioHost.runServices then drains every started service, so assertions see the list and player
 * after all queued work has run. A restart destroys the activity and drains again, so whatever the
 * teardown started has finished before the next screen is built.
 */
package com.mivorio.dev485702.app442561;

import static com.mivorio.dev485702.app442561.AudioHost.adapter;
import static com.mivorio.dev485702.app442561.AudioHost.layoutManager;
import static com.mivorio.dev485702.app442561.AudioHost.play;
import static com.mivorio.dev485702.app442561.AudioHost.text;
import static com.mivorio.dev485702.app442561.AudioHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs the three audio screens share, each run on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The screen class, its manager service and every action, extra and broadcast name are built
     * by appending to this prefix, e.g. PREFIX + name + ".PlaylistManager.action.EXPAND".
     */
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";

    /** Each screen with its own tracks, which the podcast's episodes follow, then its last ones, and its two-second track. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row reaches the constructor in order (name, own tracks, last tracks, long-track
        // index), and the runner's "{0}" labels each run with the screen name.
        return Arrays.asList(new Object[][] {
                {"Audio98887", Arrays.asList("Tone A", "Tone B", "Chime"), Arrays.asList("Loopback Radio", "Serenade"), 1},
                {"Audio56232", Arrays.asList("Bell", "Chime"), Arrays.asList("Serenade", "Loopback Radio"), 0},
                {"Audio58893", Arrays.asList("Drum"), Arrays.asList("Serenade", "Loopback Radio"), 0},
        });
    }

    /**
     * Used both to load the activity class by reflection and to form the manager's action strings
     * and saved-file name.
     */
    private final String name;
    /**
     * The full expected title list, in screen order, filled once by the constructor.
     */
    private final List<String> tracks = new ArrayList<>();
    /**
     * The index in tracks of a track two seconds long, checked against 0:02 below.
     */
    private final int longTrack;
    private AudioService service;

    /**
     * The expected list is the screen's own tracks, then the four episodes, then its last tracks;
     * for Audio98887 that is nine titles with "Episode 1" at index 3, and longTrack 1 points at
     * "Tone B".
     */
    public AudioScreensTest(String name, List<String> ownTracks, List<String> lastTracks, int longTrack) {
        this.name = name;
        tracks.addAll(ownTracks);
        tracks.addAll(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Episode 4"));
        tracks.addAll(lastTracks);
        this.longTrack = longTrack;
    }

    /**
     * Order matters: media must be registered before bindAudioService creates the service, and
     * bindAudioService destroys services left by the previous test and clears the cache maps.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        service = AudioHost.bindAudioService();
    }

    /**
     * Builds and shows the screen without draining services, so a test can see which actions its
     * creation queued.
     */
    private ActivityController<? extends Activity> build(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(PREFIX + name).asSubclass(Activity.class), intent).setup().visible();
    }

    /**
     * Returns only after runServices has found no queued start and no non-cache service still
     * running, for at most a minute.
     */
    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = build(intent);
        AudioHost.runServices(service);
        return screen;
    }

    /**
     * Draining after destroy lets the work the teardown started run, such as writing the saved
     * playlist read later in this class.
     */
    private void restart(ActivityController<? extends Activity> screen) throws Exception {
        screen.pause().stop().destroy();
        AudioHost.runServices(service);
    }

    /**
     * AudioHost.tap drains services after the click, so the state checked next reflects the
     * handled command.
     */
    private void tap(Activity screen, int id) throws Exception {
        AudioHost.tap(screen, id, service);
    }

    /**
     * Calls the activity's item listener directly instead of clicking a row view, so any position
     * can be played whether or not it is laid out.
     */
    private void playRow(Activity screen, int position) throws Exception {
        ((PlaylistAdapter.OnItemClickListener) screen).onItemClick(position);
        AudioHost.runServices(service);
    }

    @Test
    public void listsTheTracksWithThePodcastExpandedAndRefreshExpandsItAgain() throws Exception {
        // The Episode 4 item is kept to prove below that refresh replaced the items rather than
        // keeping them.
        Activity screen = start(null).get();
        assertEquals(tracks, titles(screen));
        Object episode = adapter(screen).getItem(tracks.indexOf("Episode 4"));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the expansion is pending and collapses
        // once runServices has delivered it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Refresh must queue exactly one start, the EXPAND action.
        assertEquals(Arrays.asList(PREFIX + name + ".PlaylistManager.action.EXPAND"), AudioHost.runServices(service));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(tracks, titles(screen));
        // Same titles but a different object at Episode 4, so the list was really rebuilt.
        assertNotSame(episode, adapter(screen).getItem(tracks.indexOf("Episode 4")));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnTheService() throws Exception {
        Activity screen = start(null).get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(longTrack).performClick();
        AudioHost.runServices(service);
        // One simulated second into the two-second track: current 0:01, total 0:02, and the seek
        // bar's maximum is the length in milliseconds.
        play(1000);
        assertEquals(tracks.get(longTrack), text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        tap(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        tap(screen, R.id.play);
        assertTrue(service.isPlaying());
        // next and prev each move one row, to longTrack + 1 and back.
        tap(screen, R.id.next);
        assertEquals(tracks.get(longTrack + 1), text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals(tracks.get(longTrack), text(screen, R.id.track_title));
        // Another track tapped while one plays takes its place from its start, and its successor follows it.
        playRow(screen, tracks.indexOf("Episode 2"));
        assertEquals("Episode 2", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // 1100 ms runs past the end of Episode 2, so playback moves on to the following row.
        play(1100);
        assertEquals("Episode 3", text(screen, R.id.track_title));
        // Stop is a menu item; once drained, the service is stopped and the current time reads
        // 0:00 again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AudioHost.runServices(service);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() throws Exception {
        ActivityController<? extends Activity> screen = start(null);
        // One shuffle tap and two repeat taps must leave SHUFFLE and ALL_TRACKS.
        tap(screen.get(), R.id.indicator_shuffle);
        tap(screen.get(), R.id.indicator_repeat);
        tap(screen.get(), R.id.indicator_repeat);
        restart(screen);

        // The service is not rebound here, so the checked menu items are what show the new screen
        // read the modes back.
        Activity again = start(null).get();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void listPositionAndCurrentTrackComeBackAfterARestart() throws Exception {
        ActivityController<? extends Activity> screen = start(null);
        playRow(screen.get(), 1);
        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        // Idling lets the scroll lay out before the restart records the position.
        layoutManager(screen.get()).scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        restart(screen);

        // Rebinding acts as a new process, so both the position and the current track must come
        // from saved state.
        service = AudioHost.bindAudioService();
        Activity again = start(null).get();
        assertEquals(3, layoutManager(again).findFirstCompletelyVisibleItemPosition());
        // Play with no row chosen must resume the saved track at index 1.
        tap(again, R.id.play);
        assertEquals(tracks.get(1), text(again, R.id.track_title));
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() throws Exception {
        // Index 4 is "Episode 2" on Audio98887 and "Episode 3" on the two-track screens.
        Activity screen = start(new Intent().setClassName(RuntimeEnvironment.getApplication(), PREFIX + name).putExtra("AutoPlayTrack", 4)).get();
        assertTrue(service.isPlaying());
        assertEquals(tracks.get(4), text(screen, R.id.track_title));
    }

    @Test
    public void aSavedPlaylistIsUsedForADayThenExpandedAgain() throws Exception {
        // The first start expands and saves; the second build must load that file and queue no
        // EXPAND.
        restart(start(null));
        ActivityController<? extends Activity> screen = build(null);
        assertFalse(AudioHost.runServices(service).contains(PREFIX + name + ".PlaylistManager.action.EXPAND"));
        assertEquals(tracks, titles(screen.get()));
        restart(screen);

        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(name + "_playlist.json");
        JSONObject playlist = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Backdating the timestamp two days puts it past a day old, so the next build must expand
        // again.
        playlist.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Files.write(saved.toPath(), playlist.toString().getBytes("UTF-8"));
        build(null);
        assertTrue(AudioHost.runServices(service).contains(PREFIX + name + ".PlaylistManager.action.EXPAND"));
    }

    /**
     * The list's file cannot be read (a save cut short) when the manager loads it with no screen
     * showing, as for a downloaded track that is to play: the screen builds the list again.
     */
    @Test
    public void aSavedPlaylistThatCannotBeReadIsBuiltAgain() throws Exception {
        restart(start(null));
        Application app = RuntimeEnvironment.getApplication();
        // Zero bytes leave a file that exists but cannot be parsed.
        Files.write(app.getFileStreamPath(name + "_playlist.json").toPath(), new byte[0]);
        // The LOAD is started with no screen, at the manager class named name +
        // "_PlaylistManager".
        app.startService(new Intent(PREFIX + name + ".PlaylistManager.action.LOAD", null, app, Class.forName(PREFIX + name + "_PlaylistManager"))
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        AudioHost.runServices(service);
        // The next screen must still show the full list.
        assertEquals(tracks, titles(start(null).get()));
    }

    /** A cancel that reaches the manager before the expansion it has queued ends it as cancelled, told once. */
    @Test
    public void aCancelBeforeAQueuedExpansionEndsItAsCancelled() throws Exception {
        Activity screen = start(null).get();
        List<String> errors = new ArrayList<>();
        // The category is added because a filter only matches intents whose categories it all
        // contains, so broadcasts carrying CATEGORY_DEFAULT would otherwise be rejected.
        IntentFilter filter = new IntentFilter(PREFIX + name + ".PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
            }
        }, filter);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Taking the EXPAND intent off the queue keeps runServices from delivering it, so the test
        // drives the manager by hand.
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(
                Class.forName(expand.getComponent().getClassName()).asSubclass(IntentService.class), expand).create();
        // Both go to the one instance, the CANCEL with start id 1 before the EXPAND with id 2.
        manager.get().onStartCommand(new Intent(PREFIX + name + ".PlaylistManager.action.CANCEL"), 0, 1);
        manager.get().onStartCommand(expand, 0, 2);
        // Waits up to 2000 x 5 ms, 10 s, for stopSelf with id 2, meaning both intents have been
        // handled.
        for (int tries = 0; shadowOf(manager.get()).getStopSelfId() != 2 && tries < 2000; tries++) {
            Thread.sleep(5);
        }
        manager.destroy();
        // Idling the main looper delivers the local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one status: the cancel is reported once, not also as a failure.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}
