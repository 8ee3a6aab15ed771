/*
 * Tests the item pagers, RSSClassicContentActivity and RSSPhotoContentActivity, by opening a list
 * screen with RssListTest's helpers, fetching its feed, tapping a row and building the pager from
 * the intent the tap started. Some tests first change the stored item or add OPEN_LINK_IN_APP or
 * PHOTO_TEXT to that intent. Pagers are recorded in RssListTest's shared list, so its
 * closeOpenedScreens closes them after each test. Background loading is waited on with waitFor,
 * which runs the main looper until a condition holds. Downloads are completed by finishDownload,
 * which copies the served file into place and sends the completion broadcast itself.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The item pagers, opened by tapping an item of a list screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class RssPagerTest {
    /**
     * Same server base as the list tests; the port matches the StandInServer.start call below.
     */
    private static final String FEEDS = "http://127.0.0.1:8382/rss/";

    @BeforeClass
    public static void serveFeeds() throws Exception {
        StandInServer.start(8382, null, null);
    }

    @After
    public void closeScreens() {
        RssListTest.closeOpenedScreens();
    }

    @Test
    public void tappingAnItemOpensThePagerAtItWithTheListsTitle() {
        RSSContentActivity pager = classicPager(1, false);
        assertEquals("Headlines", pager.getTitle().toString());
        // Position 1 of the news list is its second-newest item.
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("New cycle lanes planned for the east side", text(pager, R.id.title));
    }

    @Test
    public void swipingShowsTheNextAndThePreviousItem() {
        RSSContentActivity pager = classicPager(1, false);
        // Next page, position 2; then two pages back to position 0, the newest item.
        swipe(pager, -1);
        assertEquals("Harbour bridge reopens after repairs", text(pager, R.id.title));
        swipe(pager, 1);
        swipe(pager, 1);
        assertEquals("Library extends its opening hours", text(pager, R.id.title));
    }

    @Test
    public void aClassicPageShowsTitleDateAndBodyWithoutRefresh() {
        RSSContentActivity pager = classicPager(2, false);
        assertEquals("Harbour bridge reopens after repairs", text(pager, R.id.title));
        assertTrue(text(pager, R.id.date).contains("2025"));
        // With OPEN_LINK_IN_APP false, the body is the item's stored description, loaded as HTML
        // data rather than from its link.
        String body = shadowOf((WebView) page(pager).findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.startsWith("<p>Traffic is flowing again across the <b>harbour bridge</b> after six weeks of work on its deck"));
        assertNull(shadowOf(pager).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void anItemsLinkOpensInTheAppAndRefreshLoadsItAgain() {
        RSSContentActivity pager = classicPager(1, true);
        WebView body = page(pager).findViewById(R.id.body);
        // With OPEN_LINK_IN_APP true, the page loads the item's link and hides the title and date
        // header.
        assertEquals(FEEDS + "news/cycling.html", shadowOf(body).getLastLoadedUrl());
        assertEquals(View.GONE, page(pager).findViewById(R.id.header).getVisibility());
        assertNotNull(shadowOf(pager).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(pager).clickMenuItem(R.id.refresh);
        // The menu refresh reloads the web view once.
        assertEquals(1, shadowOf(body).getReloadInvocations());
    }

    @Test
    public void anItemWithoutALinkOpensInTheAppWithoutRefresh() {
        Activity list = newsList();
        ContentValues noLink = new ContentValues();
        noLink.putNull("link");
        // The link is cleared in the database after the fetch and before the row is tapped, so the
        // pager reads the item without one.
        list.getContentResolver().update(RssContract.ItemContract.CONTENT_URI, noLink, "title = ?", new String[] {"New cycle lanes planned for the east side"});
        RSSContentActivity pager = classicPager(list, 1, true);
        assertNull(shadowOf(pager).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void shareSendsTheShownItemsTitleAndLink() {
        RSSContentActivity pager = classicPager(1, false);
        shadowOf(pager).clickMenuItem(R.id.share);
        // Unlike the list screen's share button, the pager starts ACTION_SEND directly rather than
        // through a chooser.
        Intent send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("New cycle lanes planned for the east side: " + FEEDS + "news/cycling.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheListAndWithoutAListSharesNothing() {
        RSSContentActivity pager = classicPager(1, false);
        shadowOf(pager).clickMenuItem(android.R.id.home);
        // Up starts the activity named by UP_INTENT, here the news list.
        assertEquals(Rss65245.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        // A copy of the pager's own intent without UP_INTENT; with no such extra, up starts
        // nothing.
        Intent withoutList = new Intent(pager.getIntent());
        withoutList.removeExtra("UP_INTENT");
        RSSContentActivity opened = openPager(RSSClassicContentActivity.class, withoutList);
        shadowOf(opened).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    @Test
    public void thePhotoLoadsFromTheServer() {
        RSSContentActivity pager = photoPager(false);
        // The 480 pixel photo, decoded no wider than the screen.
        assertEquals(pager.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) ((ImageView) page(pager).findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
        // Hidden loading progress shows the load has ended.
        assertEquals(View.GONE, page(pager).findViewById(R.id.loading_progress).getVisibility());
        assertEquals("River walk", text(pager, R.id.title));
        assertEquals("Gallery", pager.getTitle().toString());
    }

    @Test
    public void aPhotoGoneFromTheServerShowsTheErrorMark() {
        Activity list = galleryList();
        ContentValues gone = new ContentValues();
        gone.put("media_link", FEEDS + "images/gone.png");
        list.getContentResolver().update(RssContract.ItemContract.CONTENT_URI, gone, "title = ?", new String[] {"River walk"});
        RSSContentActivity pager = photoPager(list, false);
        assertEquals(View.VISIBLE, page(pager).findViewById(R.id.photo_error).getVisibility());
        assertEquals(View.GONE, page(pager).findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void captionsShowOrHideOnEveryPageFromTheMenuWhenTheListAllowsThem() {
        RSSContentActivity pager = photoPager(true);
        // PHOTO_TEXT true shows the caption block at first.
        assertEquals(View.VISIBLE, page(pager).findViewById(R.id.textHolder).getVisibility());
        shadowOf(pager).clickMenuItem(R.id.captions);
        // Idling for a second lets the toggle reach every page. The pager holds positions 0 to 2
        // around the open photo, so each of them is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int position = 0; position < 3; position++) {
            assertEquals(View.GONE, pager.pagerAdapter.getItem(position).getView().findViewById(R.id.textHolder).getVisibility());
        }
        shadowOf(pager).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, pager.pagerAdapter.getItem(2).getView().findViewById(R.id.textHolder).getVisibility());
    }

    @Test
    public void listsWithoutCaptionsOfferOnlyTheirOptionsAndKeepCaptionsHiddenWhilePaging() {
        RSSContentActivity pager = photoPager(false);
        assertNull(shadowOf(pager).getOptionsMenu().findItem(R.id.captions));
        assertNotNull(shadowOf(pager).getOptionsMenu().findItem(R.id.save_to_gallery));
        assertNotNull(shadowOf(pager).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        // Next photo; its caption block stays hidden as well.
        swipe(pager, -1);
        assertEquals("Harbour at dusk", text(pager, R.id.title));
        assertEquals(View.GONE, page(pager).findViewById(R.id.textHolder).getVisibility());
    }

    @Test
    public void saveToGalleryDownloadsThePictureAndShowsItInTheGalleryWhenDone() throws Exception {
        // Granted up front so the save runs without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RSSContentActivity pager = photoPager(false);
        shadowOf(pager).clickMenuItem(R.id.save_to_gallery);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        // The open photo is River walk, the list's second row, whose full picture is photo6.png.
        assertEquals(FEEDS + "images/photo6.png", shadowOf(request).getUri().toString());
        Uri saved = finishDownload(request, 0);
        // The saved file's URI should be passed to the media scanner.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).findFirst().get();
        assertEquals(saved, scan.getData());
        assertTrue(saved.getPath().endsWith("/photo6.png"));
    }

    @Test
    public void setAsWallpaperSetsTheDownloadedPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RSSContentActivity pager = photoPager(false);
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        // The wallpaper download is written to wallpaper.png.
        assertTrue(finishDownload(shadowOf(downloads()).getRequest(0), 0).getPath().endsWith("/wallpaper.png"));
        // The toast arrives only after work off the main thread, so it is polled for.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The wallpaper is set.", ShadowToast.getTextOfLatestToast());
        // The wallpaper keeps the photo's full 480 pixel width, unlike the on-screen copy, which
        // is decoded to the screen width.
        assertEquals(480, shadowOf(WallpaperManager.getInstance(pager)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void aRefusedStoragePermissionShowsTheRationale() {
        // The permission is not granted, and the app is told to show its rationale.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        RSSContentActivity pager = photoPager(false);
        shadowOf(pager).clickMenuItem(R.id.save_to_gallery);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        assertEquals(pager.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        // While the rationale shows, no download has been requested.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    /** The classic pager as the news list opens it for its item at the position. */
    private static RSSContentActivity classicPager(int position, boolean openLinkInApp) {
        return classicPager(newsList(), position, openLinkInApp);
    }

    private static Activity newsList() {
        Activity list = RssListTest.open(Rss65245.class);
        RssListTest.fetch(list, FEEDS + "news.xml");
        return list;
    }

    private static RSSContentActivity classicPager(Activity list, int position, boolean openLinkInApp) {
        // The row may not be laid out yet, so its presence is polled for before the tap.
        waitFor(() -> RssListTest.row(list, position) != null);
        RssListTest.row(list, position).performClick();
        // The extra is added to the intent the tap started before the pager is built from it.
        Intent intent = shadowOf(list).getNextStartedActivity().putExtra("OPEN_LINK_IN_APP", openLinkInApp);
        return openPager(RSSClassicContentActivity.class, intent);
    }

    private static RSSContentActivity photoPager(boolean captionsAllowed) {
        return photoPager(galleryList(), captionsAllowed);
    }

    private static Activity galleryList() {
        Activity list = RssListTest.open(Rss71256.class);
        RssListTest.fetch(list, FEEDS + "gallery.atom");
        return list;
    }

    /** The photo pager as the gallery list opens it for its second photo. */
    private static RSSContentActivity photoPager(Activity list, boolean captionsAllowed) {
        // Row 1 is the gallery's second photo, River walk.
        waitFor(() -> RssListTest.row(list, 1) != null);
        RssListTest.row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        if (captionsAllowed) {
            intent.putExtra("PHOTO_TEXT", true);
        }
        final RSSContentActivity pager = openPager(RSSPhotoContentActivity.class, intent);
        // The progress view goes away once the photo has loaded or failed, so later checks see the
        // final page.
        waitFor(() -> page(pager).findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return pager;
    }

    private static RSSContentActivity openPager(Class<? extends RSSContentActivity> screen, Intent intent) {
        // Confirms that the list started the expected pager class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // visible() attaches the views so they are measured; swipe uses the pager's width.
        final RSSContentActivity pager = RssListTest.opened(Robolectric.buildActivity(screen, intent).setup().visible());
        // Waits until the page at the current position exists.
        waitFor(() -> pager.pagerAdapter.getItem(pager.pager.getCurrentItem()) != null);
        return pager;
    }

    /** The page the pager shows. */
    private static View page(RSSContentActivity pager) {
        // The view of the adapter's item at the current position.
        return pager.pagerAdapter.getItem(pager.pager.getCurrentItem()).getView();
    }

    private static String text(RSSContentActivity pager, int id) {
        return ((TextView) page(pager).findViewById(id)).getText().toString();
    }

    /** Drags a finger across the pager: to the left (-1) for the next page, to the right (1) for the previous one. */
    private static void swipe(RSSContentActivity pager, int direction) {
        View view = pager.pager;
        // For width W and direction -1, the touch starts at 5W/6 and moves W/6 per step to W/6,
        // ending at W/6. For example, at W 600 the moves go 400, 300, 200, 100 and the finger
        // lifts at 100. Direction 1 mirrors this, from W/6 to 5W/6.
        float from = view.getWidth() / 2f - direction * view.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, from + direction * step * view.getWidth() / 6f, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, from + direction * 2 * view.getWidth() / 3f, 100, 0));
        // A second of looper time lets the page settle after the fling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Does the download manager's part: writes the served picture where the request asked and reports it complete. */
    private static Uri finishDownload(DownloadManager.Request request, long id) throws Exception {
        // Where the app asked the file to go.
        Uri destination = shadowOf(request).getDestination();
        // The source is the served file on disk: stubs/server/files plus the URI path, such as
        // /rss/images/photo6.png. The path is relative to the working directory.
        Files.copy(new File("stubs/server/files" + shadowOf(request).getUri().getPath()).toPath(), new File(destination.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id must be the one the app waits for; the tests pass 0 for their one request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the app's completion receiver run before the destination is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return destination;
    }

    /** Runs the main looper until the condition holds, for up to a minute (background threads may be slow on a busy machine). */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 60 seconds of real time. Each round advances the looper by 20 ms and
        // sleeps 10 ms so background threads can progress.
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(10_000_000);
        }
        // Fails the test if the condition still does not hold when time runs out.
        assertTrue(condition.getAsBoolean());
    }
}
