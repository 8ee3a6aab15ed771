/*
 * Drives the long-press menu of a track row on each of the three audio screens: track info for a
 * server MP3, for the radio stream and for an asset, and setting a track as ringtone, notification
 * sound and alarm sound. setUp starts the local server, registers media and binds a fresh
 * AudioService; start builds a screen and drains its started services. pick scrolls the row into
 * view, long-presses it and clicks the menu entry with the given text; trackInfo then polls the
 * main looper until the info dialog is up. The sound test installs AudioHost's media store
 * provider and runs the settings and storage permission flow on the first entry for each screen.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Track info and setting a track as a sound, from a track's menu on the audio screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackInfoTest {
    /**
     * Rebound in setUp so each test gets a service created after its media was registered.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        service = AudioHost.bindAudioService();
    }

    /**
     * Returns once runServices has drained what the screen started, so the list is filled before
     * pick reads titles.
     */
    private Activity start(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        AudioHost.runServices(service);
        return activity;
    }

    /** Long-presses the track's row and picks the entry of its menu. */
    private static void pick(Activity screen, String track, String entry) {
        // Fails with index -1 below if the screen does not list the track.
        int position = AudioHost.titles(screen).indexOf(track);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling first makes sure the row is laid out before its view is looked up.
        AudioHost.layoutManager(screen).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The rows sit in an AbsListView that is the recycler's first child; a row's child index
        // is its position minus the first visible one, e.g. position 7 with first visible 4 is
        // child 3.
        AbsListView rows = (AbsListView) recycler.getChildAt(0);
        rows.getChildAt(position - rows.getFirstVisiblePosition()).performLongClick();
        // The long press shows the row's menu as the latest dialog, and entries are matched by
        // their text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry has that text.
        throw new AssertionError("no " + entry + " for " + track);
    }

    /** The track info dialog, once the lookup has come back. */
    private static Dialog trackInfo() throws InterruptedException {
        // Polls for up to 10 s, idling the main looper each time so results posted from other
        // threads show; a dialog without title_text, such as the progress dialog, is passed over.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Gives null for a hidden view, so tests can assert that a field is absent.
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio98887.class, Audio56232.class, Audio58893.class)) {
            // Title, artist, album and year come from the MP3 tags registerMedia gave the metadata
            // retriever.
            pick(start(screen), "Serenade", "Track info");
            Dialog info = trackInfo();
            assertEquals("Loopback Serenade", text(info, R.id.title_text));
            assertEquals("The Stand-ins", text(info, R.id.artist_text));
            assertEquals("Localhost Sessions", text(info, R.id.album_text));
            assertEquals("2019", text(info, R.id.year_text));
            assertEquals("A serenade from the web, with its tags.", text(info, R.id.description_text));
            // A file shows no stream status.
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio98887.class, Audio56232.class, Audio58893.class)) {
            pick(start(screen), "Loopback Radio", "Track info");
            Dialog info = trackInfo();
            // A stream's title joins the station name and its current song, and the status block
            // lists the server's listener and bitrate figures.
            assertEquals("Loopback Radio\n\nThe Stand-ins - Loopback Serenade", text(info, R.id.title_text));
            assertEquals("On the air\nListeners: 0 (0 unique)\nMost listeners: 0\nListener limit: 32\nBitrate: 32 kbit/s",
                    text(info, R.id.shoutcast_text));
            // A stream has no artist row.
            assertNull(text(info, R.id.artist_text));
            assertEquals("A live radio station.", text(info, R.id.description_text));
        }
    }

    /** The screen turns while it looks up a file of the app's own: the turned screen shows its info. */
    @Test
    public void trackInfoOfAnAssetShowsAfterTheScreenTurns() throws Exception {
        // One asset per screen, paired by index with screens, with the description each info
        // dialog must show.
        String[][] tracks = {{"Tone A", "One second of a low tone."}, {"Bell", "Two seconds of a bell."}, {"Drum", "Two seconds of a low drum."}};
        List<Class<? extends Activity>> screens = Arrays.asList(Audio98887.class, Audio56232.class, Audio58893.class);
        for (int i = 0; i < tracks.length; i++) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens.get(i)).setup().visible();
            AudioHost.runServices(service);
            // The first lookup is still running as the screen turns.
            ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
            pick(screen.get(), tracks[i][0], "Track info");
            ShadowPausedAsyncTask.overrideExecutor(null);
            screen.recreate();
            // Android shows the turned screen's progress dialog (id 3) again from its saved state;
            // Robolectric keeps no state of an activity's dialogs, so the test shows it.
            screen.get().showDialog(3);
            // The turned screen must show the info of the track picked on the old one.
            Dialog info = trackInfo();
            assertEquals(tracks[i][0], text(info, R.id.title_text));
            assertEquals(tracks[i][1], text(info, R.id.description_text));
        }
    }

    /**
     * The first time, the screen asks to change system settings (the user agrees and turns the
     * switch on in the system's screen) and for storage (the user allows it).
     */
    @Test
    public void aTrackBecomesTheRingtoneTheNotificationSoundAndTheAlarmSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage mounted, the service can write its copy to the public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts and queries on MediaStore then go to the SQLite table in MediaStoreHost.
        AudioHost.MediaStoreHost.register();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] serenade = Files.readAllBytes(Paths.get("stubs/server/files/audio/serenade.mp3"));
        for (Class<? extends Activity> type : Arrays.asList(Audio98887.class, Audio56232.class, Audio58893.class)) {
            // Resetting both each screen makes the settings and storage flow run again for every
            // screen.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = start(type);
            for (int i = 0; i < entries.length; i++) {
                pick(screen, "Serenade", entries[i]);
                // Only the first entry asks; the setting and permission granted then hold for the
                // other two.
                if (i == 0) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    ShadowActivity.IntentForResult writeSettings = shadowOf(screen).getNextStartedActivityForResult();
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
                    // The mode is allowed before the result comes back, as if the user turned the
                    // switch on, so the screen goes on to request storage.
                    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                    shadowOf(screen).receiveResult(writeSettings.intent, Activity.RESULT_OK, null);
                    ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
                    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
                    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
                }
                // The choice must queue SetRingtoneService before draining.
                assertEquals(SetRingtoneService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
                Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                AudioHost.runServices(service);
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                assertNotEquals(before, sound);
                // The copy goes into the public folder for that kind and must match the MP3 byte
                // for byte.
                File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "serenade.mp3");
                assertArrayEquals(serenade, Files.readAllBytes(copy.toPath()));
                // The new default URI is a row of the media store whose path is the copy and whose
                // flag for that kind is 1.
                try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    assertEquals(copy.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                    assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kinds[i])));
                }
            }
        }
    }
}
