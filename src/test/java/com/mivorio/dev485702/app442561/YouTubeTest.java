/*
 * Robolectric tests that drive the app's YouTube screens against the API server started by
 * standin.YouTubeApi. Each test opens a screen with open, which runs the activity's setup and
 * idles the main looper. fetch then runs by hand the YouTubeService intent that the screen queued,
 * and waits until the list shows as many rows as the provider stores for that channel. titles and
 * row then read the rows back as child views, so the 3000dp screen height leaves room for them.
 * The tests share the server, the content provider, the app's SharedPreferences and the
 * application's queue of started services, and fetch takes the next intent from that queue.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The YouTube screens, opened as the app opens them, with the stand-in Data API (stubs/server/files/youtube/videos.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class YouTubeTest {
    @Before
    public void serve() throws Exception {
        // Runs before each test, so a server stopped by one test is running again for the next.
        standin.YouTubeApi.start();
    }

    @After
    public void closeScreens() {
        // Pairs with open, which hands each activity to RssListTest.opened.
        RssListTest.closeOpenedScreens();
    }

    @Test
    public void theChannelAndSearchScreensShowTheFirstPageOfTheirFeedNewestFirst() {
        // The same open-then-fetch path serves three feed screens, and each shows five rows on its
        // first fetch.
        assertEquals(List.of("Spring market opening day", "Walk: the river path in spring", "Council meeting, March",
                "Walk: rooftops of the old town", "The harbour bridge reopens"), titles(fetch(open(Youtube132726.class))));
        assertEquals(List.of("Spring market opening day", "Spring pea soup", "Walk: the river path in spring",
                "Walk: rooftops of the old town", "Spring rolls, step by step"), titles(fetch(open(Youtube132727.class))));
        assertEquals(List.of("Spring pea soup", "Lemon cake without an oven", "Spring rolls, step by step", "Bread for beginners",
                "Winter vegetable stew"), titles(fetch(open(Youtube186552.class))));
    }

    @Test
    public void thePlaylistShowsInItsOwnOrderAndPullingUpAtTheEndAddsTheNextPageBelowUntilTheFeedEnds() {
        // Six items in total: five come on the first page, and the sixth comes on the next page.
        List<String> playlist = List.of("Walk: the station quarter", "Walk: the river path in spring", "Walk: the harbour at dawn",
                "Walk: the new year lights", "Walk: the park in winter", "Walk: rooftops of the old town");
        Activity screen = fetch(open(Youtube186550.class));
        assertEquals(playlist.subList(0, 5), titles(screen));
        BottomSwipeRefreshLayout bottom = screen.findViewById(R.id.bottom_swipe_container);
        // A pull up starts the next-page fetch and sets the bottom layout's refreshing flag; the
        // fetch that follows must clear it again.
        pull(screen, -1);
        assertTrue(bottom.refreshing);
        assertEquals(playlist, titles(fetch(screen)));
        assertFalse(bottom.refreshing);
        pull(screen, -1);
        // The feed has ended, so one more pull up still queues a fetch for fetch to run, but the
        // list stays at six rows.
        assertEquals(6, titles(fetch(screen)).size());
    }

    @Test
    public void pullingDownRefreshesFromTheFirstPage() {
        Activity screen = fetch(open(Youtube132726.class));
        pull(screen, -1);
        // Two pages are now shown, five rows each.
        assertEquals(10, titles(fetch(screen)).size());
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        pull(screen, 1);
        assertTrue(swipe.isRefreshing());
        // A pull down refreshes from the first page, and stored rows past that page are gone,
        // because fetch waits for the shown count to equal the stored count.
        assertEquals(5, titles(fetch(screen)).size());
        assertFalse(swipe.isRefreshing());
        pull(screen, -1);
        // Paging works again after the refresh: index 5, the first row of page two, is the sixth
        // playlist title asserted in the earlier test.
        assertEquals("Walk: the park in winter", titles(fetch(screen)).get(5));
    }

    @Test
    public void withTheNetworkOffTheScreenSaysSoAndKeepsItsVideos() throws Exception {
        Activity screen = fetch(open(Youtube186552.class));
        standin.YouTubeApi.stop();
        try {
            // With no active network and no server, the refresh menu item must end in the
            // no-connection toast.
            shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            fetch(screen);
            assertEquals(getApplication().getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
            assertEquals(5, titles(screen).size());
        } finally {
            // Restarted in finally, so the server is up again even when an assertion above fails.
            standin.YouTubeApi.start();
        }
    }

    @Test
    public void tappingAVideoOpensItsWatchPageInAnotherApp() {
        Activity screen = fetch(open(Youtube132727.class));
        // Row 1 is the second row: on first fetch that is "Spring pea soup" in the order asserted
        // in the first test.
        row(screen, 1).performClick();
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=kitchenVd08"), watch.getData());
    }

    @Test
    public void aFeedFetchedFiveMinutesAgoOrMoreIsFetchedAgainOnOpen() {
        long channelId = channelId(R.string.Youtube132726_youtube_feed_url);
        for (int minutesAgo : new int[] {4, 5, 6}) {
            // commit writes the date synchronously, so the screen sees it when it opens on the
            // next line. The key is the channel id as a string.
            getApplication().getSharedPreferences("com.mivorio.dev485702.app442561.YouTubeRefreshDates", 0).edit().putString(String.valueOf(channelId),
                    DateFormatter.getDateString(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L))).commit();
            open(Youtube132726.class).finish();
            // Traced: 4 minutes ago starts no service; 5 and 6 minutes ago each start one.
            // getNextStartedService takes the intent off the queue, so it cannot count in the next
            // pass.
            assertEquals(minutesAgo >= 5, shadowOf(getApplication()).getNextStartedService() != null);
        }
    }

    @Test
    public void aFeedTheApiRefusesShowsWhyAndKeepsTheStoredVideos() {
        Activity screen = fetch(open(Youtube132727.class));
        for (String[] refused : new String[][] {{"playlistItems?playlistId=PLnone", "404"}, {"videos?id=townVideo01", "51"}}) {
            // Built by hand instead of taken from the queue, so the URL can point at a request the
            // server refuses, while the channel and the removal flag stay those of the open
            // screen.
            Intent intent = new Intent(getApplication(), YouTubeService.class).putExtra("URL", "http://127.0.0.1:8383/youtube/v3/" + refused[0])
                    .putExtra("CHANNEL_ID", channelId(R.string.Youtube132727_youtube_feed_url)).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
            // Lets whatever the service posted to the main looper, such as the toast, run before
            // the toast text is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The expected code is parsed from the pair's second string and formatted into
            // youtube_feed_error_code.
            assertEquals(getApplication().getString(R.string.youtube_feed_error_code, Integer.parseInt(refused[1])), ShadowToast.getTextOfLatestToast());
        }
        // Although the intents asked to remove items not in the feed, the five stored videos are
        // still shown.
        assertEquals(5, titles(screen).size());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup takes the activity through create, start and resume. The idle then runs the work
        // they posted to the main looper.
        T activity = RssListTest.opened(Robolectric.buildActivity(screen).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Does the system's part for the fetch the screen started, then waits until the list shows the
     * stored videos and the bottom spinner has gone.
     */
    private static Activity fetch(Activity screen) {
        // Takes the oldest started service off the application's queue and runs onHandleIntent
        // synchronously on the test thread.
        Intent intent = shadowOf(getApplication()).getNextStartedService();
        Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        int stored;
        // Counts stored rows for the intent's CHANNEL_ID. The default of -1 gives a count of 0.
        try (Cursor videos = getApplication().getContentResolver().query(YouTubeContract.Items.CONTENT_URI, null, "channel_id = ?",
                new String[] {String.valueOf(intent.getLongExtra("CHANNEL_ID", -1))}, null)) {
            stored = videos.getCount();
        }
        RecyclerView.Adapter<?> shown = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The list fills from a loader off the main thread, so this loop idles and sleeps 10 ms
        // per try. It gives up after 1000 tries, about 10 s, and does not fail by itself; a later
        // assertion does.
        for (int tries = 0; tries < 1000 && shown.getItemCount() != stored; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // Advances the main looper's clock by 350 ms, so delayed work such as hiding the bottom
        // spinner can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        return screen;
    }

    /** A finger drawn down (1) or up (-1) over half the list. */
    private static void pull(Activity screen, int direction) {
        View list = screen.findViewById(R.id.swipe_container);
        // Example with a list 1000 px high: a pull up goes from y 990 to 490, and a pull down goes
        // from 10 to 510.
        float from = direction > 0 ? 10 : list.getHeight() - 10;
        // All three events share one down time, with the move 100 ms and the lift 200 ms after it.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, from + direction * list.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, from + direction * list.getHeight() / 2f, 0));
        // Runs the work posted by the refresh listeners, so the refreshing flags and the queued
        // service can be checked right after the pull.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup row(Activity screen, int position) {
        // The recycler's first child is a group whose children are the rows. position counts among
        // the laid-out rows.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads in child order, which is the order shown on the screen.
            titles.add(((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The channel row of the feed (the one the screen made, or a new one). */
    private static long channelId(int feedUrl) {
        ContentValues channel = new ContentValues();
        channel.put("title", getApplication().getString(feedUrl));
        channel.put("link", getApplication().getString(feedUrl));
        // The channel id is the last path segment of the uri that the provider's insert returns.
        return Long.parseLong(getApplication().getContentResolver().insert(RssContract.ChannelContract.CONTENT_URI, channel).getLastPathSegment());
    }
}
