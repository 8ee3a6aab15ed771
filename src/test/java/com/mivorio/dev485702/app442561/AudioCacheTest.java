/*
 * Runs the same cache checks once for each of three audio screens, each paired with the row of a
 * remote track and that track's file. A check opens the row's long-press menu, picks an entry by
 * its title and runs the services. It then compares the cached file with the served bytes, the
 * cache item's state, the download notification and the titles the menu offers next. Restarts
 * destroy the screen and bind a new AudioService through start or AudioHost.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import standin.StandInServer;

/** The offline cache on each audio screen, through the track menu of a remote track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen, the position of a remote track in its list and that track's
        // file name; name {0} labels each run with the screen class.
        return Arrays.asList(new Object[][] {
            {Audio98887.class, 2, "chime.wav"}, {Audio56232.class, 1, "chime.wav"}, {Audio58893.class, 1, "episode_1.wav"}});
    }

    private final Class<? extends Activity> type;
    private final int row;
    private final String uri;
    private final File served;
    private AudioService service;
    private ActivityController<? extends Activity> screen;

    public AudioCacheTest(Class<? extends Activity> type, int row, String file) {
        this.type = type;
        this.row = row;
        // uri is the address the screen streams and caches; served is the file whose bytes a
        // finished download must equal.
        this.uri = "http://127.0.0.1:8385/audio/" + file;
        this.served = new File("stubs/server/files/audio/" + file);
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        start();
    }

    private void start() throws Exception {
        // A new AudioService is bound on each call, so a second call after destroying the screen
        // acts as a fresh start of the app.
        service = AudioHost.bindAudioService();
        screen = Robolectric.buildActivity(type).setup().visible();
        AudioHost.runServices(service);
    }

    /** Long-presses the row; gives its menu. */
    private AlertDialog menu() {
        ((ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performLongClick();
        // The latest dialog is the menu the long press just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> menuItems() {
        // Each call long-presses the row again, so the titles follow the cache state at that
        // moment.
        ListAdapter items = menu().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    private void choose(String title) {
        List<String> titles = menuItems();
        // The message lists every title offered. The click goes by index to the dialog that
        // menuItems has just opened.
        assertTrue(titles + " has " + title, titles.contains(title));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(title));
    }

    private String cachedPath() {
        // An empty string means the track is not cached, as the checks after a cancel and a delete
        // expect.
        return AudioHost.cacheService().getCachedPath(uri);
    }

    /** Asks the cache service for the download, as a screen does while it is not bound to it. */
    private void requestDownload() {
        // The DOWNLOAD action, with the track address as FROM_URI, goes to AudioCacheService
        // through startService.
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.mivorio.dev485702.app442561.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.mivorio.dev485702.app442561.extra.FROM_URI", uri));
    }

    private void download() throws Exception {
        // Leaves the track fully downloaded; later steps read its path through cachedPath.
        choose("Download");
        AudioHost.runServices(service);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(cachedPath()).toPath()));
    }

    @Test
    public void aDownloadShowsItsProgressInTheNotificationThenTheTrackIsCached() throws Exception {
        choose("Download");
        AudioCacheService cache = AudioHost.cacheService();
        // Choosing Download puts the cache service in the foreground with a Downloading
        // notification before the services are run.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The main thread runs what the download posts one step at a time, so that the full bar
        // is seen before the download is settled.
        AudioHost.startServices(service);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Notification shown = null;
        // Polls up to 2000 times, sleeping 5 ms only when the main looper has nothing to run,
        // until the progress shown equals the file length.
        for (int tries = 0; tries < 2000; tries++) {
            shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            if (shown.extras.getInt(Notification.EXTRA_PROGRESS) == served.length()) {
                break;
            }
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        // Progress and its maximum count bytes, so both equal the file length cast to int; the
        // text is the name of the cache file.
        assertEquals((int) served.length(), shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals((int) served.length(), shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(AudioHost.cacheService().getFilePath(uri)).getName(), shown.extras.getString(Notification.EXTRA_TEXT));

        // Running the services settles the download: the service leaves the foreground and the
        // menu starts with Play and Delete download.
        AudioHost.runServices(service);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(cachedPath()).toPath()));
        assertEquals(Arrays.asList("Play", "Delete download"), menuItems().subList(0, 2));
    }

    @Test
    public void aDownloadCancelledBeforeItEndsLeavesNoFile() throws Exception {
        choose("Download");
        // Cancel is chosen before the services run, so the download has not finished.
        choose("Cancel download");
        AudioHost.runServices(service);
        // A cancel leaves status CANCELLED, no file at the target path, an empty cached path, the
        // foreground ended and Download offered again.
        assertEquals(CacheItem.CacheStatus.CANCELLED, AudioHost.cacheService().getCacheItem(uri).status);
        assertFalse(new File(AudioHost.cacheService().getFilePath(uri)).exists());
        assertEquals("", cachedPath());
        assertTrue(shadowOf(AudioHost.cacheService()).isForegroundStopped());
        assertTrue(menuItems().contains("Download"));
    }

    @Test
    public void aDeletedDownloadIsGone() throws Exception {
        download();
        String path = cachedPath();
        choose("Delete download");
        // Waits until the file is gone and the cache item no longer reads downloaded, idling the
        // main looper every 5 ms, and fails after 2000 tries.
        for (int tries = 0; new File(path).exists() || AudioHost.cacheService().getCacheItem(uri).downloaded; tries++, Thread.sleep(5)) {
            assertTrue(tries < 2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", cachedPath());
        assertTrue(menuItems().contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFile() throws Exception {
        choose("Download and play");
        String path = AudioHost.cacheService().getFilePath(uri);
        // Robolectric's media player needs media info for the file's data source, here 1000 ms
        // long, before it can prepare it; the player must end up reading the cache path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioHost.runServices(service);
        assertEquals(path, cachedPath());
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
    }

    /**
     * The player holds another list, and this list's file cannot be read (a save cut short): the
     * list is built again and the downloaded track plays from it.
     */
    @Test
    public void downloadAndPlayPlaysTheTrackFromTheListBuiltAgain() throws Exception {
        // The service is handed a list named another, and the screen's saved list file, named
        // after its class, is cut to zero bytes.
        service.setPlaylist(new Playlist.PlaylistBuilder("another", "Another list").build());
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(type.getSimpleName() + "_playlist.json").toPath(), new byte[0]);
        choose("Download and play");
        String path = AudioHost.cacheService().getFilePath(uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioHost.runServices(service);
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
    }

    @Test
    public void aDownloadAskedForAgainOnceTheFileIsCachedEndsOutOfTheForeground() throws Exception {
        download();
        // A second request for a file already cached must still end the service's foreground.
        requestDownload();
        AudioHost.runServices(service);
        assertTrue(shadowOf(AudioHost.cacheService()).isForegroundStopped());
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenBindsTheCacheIsKept() throws Exception {
        // The old screen is destroyed and a new AudioService bound before any screen exists.
        screen.pause().stop().destroy();
        AudioHost.runServices(service);
        service = AudioHost.bindAudioService();
        // The new cache service takes the request before the screen has bound it.
        requestDownload();
        AudioHost.startServices(service);
        // The new screen is built only after the request was taken; the file must still be
        // downloaded and the foreground ended.
        screen = Robolectric.buildActivity(type).setup().visible();
        AudioHost.runServices(service);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(cachedPath()).toPath()));
        assertTrue(shadowOf(AudioHost.cacheService()).isForegroundStopped());
    }

    /** The screen is left, and the cache service ends, before the file is deleted. */
    @Test
    public void aDownloadDeletedAsTheScreenIsLeftIsGone() throws Exception {
        download();
        String path = cachedPath();
        // Delete tasks go to a paused executor and wait there until runAll, so the screen and the
        // cache service are gone before the file is removed.
        PausedExecutorService deletes = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(deletes);
        choose("Delete download");
        screen.pause().stop().destroy();
        // The cache service ends with its last client (the host ends it as a new process would).
        service = AudioHost.bindAudioService();
        // Only now do the held deletes run; the main looper then runs what they posted.
        deletes.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        // After a full restart the cache still gives the same path, and the menu offers Delete
        // download.
        download();
        String path = cachedPath();
        screen.pause().stop().destroy();
        AudioHost.runServices(service);
        start();
        assertEquals(path, cachedPath());
        assertTrue(menuItems().contains("Delete download"));
    }

    @Test
    public void aDownloadWhoseFileIsRemovedShowsAsNotDownloadedWhenTheScreenComesBackAndAfterARestart() throws Exception {
        download();
        // The file is removed directly, not through the cache, and the delete must succeed.
        assertTrue(new File(cachedPath()).delete());
        screen.pause().stop();
        AudioHost.runServices(service);
        // Coming back through start and resume, without a restart, must already show the track as
        // not downloaded.
        screen.start().resume();
        AudioHost.runServices(service);
        awaitNotDownloaded();
        assertEquals(Arrays.asList("Download and play", "Download"), menuItems().subList(0, 2));

        // The same must hold after a full restart.
        screen.pause().stop().destroy();
        AudioHost.runServices(service);
        start();
        awaitNotDownloaded();
        assertEquals(Arrays.asList("Download and play", "Download"), menuItems().subList(0, 2));
    }

    /** Lets the screen's cache pass run, up to ten seconds. */
    private void awaitNotDownloaded() throws Exception {
        // Polls while the cache item still reads downloaded, idling every 5 ms for up to 2000
        // tries. It does not fail by itself; the menu check after it does. The last idle runs what
        // the final pass posted.
        for (int tries = 0; AudioHost.cacheService().getCacheItem(uri).downloaded && tries < 2000; tries++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
