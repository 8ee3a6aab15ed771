/*
 * Tests the feed list screens (Rss65245, Rss73370, Rss71256, Rss73369) as Robolectric activities,
 * with feeds served by a local StandInServer. open() builds a screen, runs the main looper and
 * records the controller in OPENED; closeOpenedScreens() closes every recorded screen after each
 * test. When a screen starts RssService, fetch() takes that intent, runs onHandleIntent
 * synchronously, and polls until the adapter shows as many rows as the database stores for the
 * channel. titles() and row() read laid-out child views, so only rows that fit on the 3000dp-tall
 * screen are seen. The static helpers are also used by RssPagerTest.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import standin.StandInServer;

/** The feed list screens, opened as the app opens them, with the stand-in server as the feeds' host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class RssListTest {
    /**
     * All feed URLs share this base; the port matches the StandInServer.start call below.
     */
    private static final String FEEDS = "http://127.0.0.1:8382/rss/";
    /** The screens the running test opened. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @BeforeClass
    public static void serveFeeds() throws Exception {
        StandInServer.start(8382, null, null);
    }

    @After
    public void closeScreens() {
        // Runs after every test, including failed ones, so no loader query carries over into the
        // next test.
        closeOpenedScreens();
    }

    @Test
    public void eachLookShowsItsFeedNewestFirstFetchedOnFirstOpen() {
        Activity list = open(Rss65245.class);
        // Opening only starts the fetch service; the list stays empty until fetch() below runs it.
        assertTrue(titles(list).isEmpty());
        fetch(list, FEEDS + "news.xml");
        // Newest first: RssService.fetch returns this feed with the harbour bridge story first,
        // but the screen sorts it third.
        assertEquals(List.of("Library extends its opening hours", "New cycle lanes planned for the east side",
                "Harbour bridge reopens after repairs", "School choir wins regional prize", "Spring market returns to the square"), titles(list));
        // Each fetch() takes the next started service intent, so every screen's fetch must be
        // handled before the next screen opens.
        Activity cards = open(Rss73370.class);
        fetch(cards, FEEDS + "blog.atom");
        assertEquals(List.of("Our spring release is out", "Meet the support team", "What we learned moving offices", "A year of weekly notes"), titles(cards));
        Activity photos = open(Rss71256.class);
        fetch(photos, FEEDS + "gallery.atom");
        assertEquals(List.of("Garden in bloom", "River walk", "Harbour at dusk", "Rooftops"), titles(photos));
    }

    @Test
    public void reopeningWithinFiveMinutesShowsTheStoredItemsWithoutFetching() {
        Activity first = open(Rss73370.class);
        fetch(first, FEEDS + "blog.atom");
        first.finish();
        Activity again = open(Rss73370.class);
        // No service intent means the reopened screen did not fetch, because the feed was fetched
        // moments ago; the four items come from the database.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(4, titles(again).size());
    }

    @Test
    public void refreshFromTheMenuOrByPullingFetchesAgainWithTheIndicator() {
        Activity screen = open(Rss73370.class);
        fetch(screen, FEEDS + "blog.atom");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        // A synthetic pull: touch down near the top at y 10, then move to half the layout's
        // height. This drag is long enough to start a refresh.
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, swipe.getHeight() / 2f, 0));
        assertTrue(swipe.isRefreshing());
        // Handling the fetch the pull started should end the refreshing indicator.
        fetch(screen, FEEDS + "blog.atom");
        assertFalse(swipe.isRefreshing());

        // Kept before the click, so its action view can be checked after the fetch.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // Runs the service without fetch()'s wait. After one main-looper task the refresh item
        // still shows its action view; it collapses only once the looper is fully idle.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aScreenRefreshesItsOwnFeedAfterAnotherFeedsScreenOpened() {
        Activity news = open(Rss65245.class);
        fetch(news, FEEDS + "news.xml");
        // Opening the blog screen fetches a second channel; fetch() then checks that the news
        // screen's refresh asks for news.xml again.
        fetch(open(Rss73370.class), FEEDS + "blog.atom");
        shadowOf(news).clickMenuItem(R.id.refresh);
        fetch(news, FEEDS + "news.xml");
        assertFalse(shadowOf(news).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void anItemGoneFromTheFeedDisappearsOnlyWhereTheScreenRemovesMissingItems() {
        // The channel row exists before any screen opens, so the old story can be attached to it
        // first.
        Uri channel = RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ChannelContract.CONTENT_URI, channel(FEEDS + "news.xml"));
        storeOldStory(channel);
        Activity removing = open(Rss65245.class);
        // Rss65245 removes stored items that the feed no longer lists.
        fetch(removing, FEEDS + "news.xml");
        assertFalse(titles(removing).contains("Old story"));
        // Stored again because the first copy was removed. Rss73369 would not fetch on open within
        // five minutes of the last fetch, so the refresh is clicked.
        storeOldStory(channel);
        Activity keeping = open(Rss73369.class);
        shadowOf(keeping).clickMenuItem(R.id.refresh);
        fetch(keeping, FEEDS + "news.xml");
        assertTrue(titles(keeping).contains("Old story"));
    }

    @Test
    public void shareOffersTheItemsTitleAndLink() {
        Activity screen = open(Rss73370.class);
        fetch(screen, FEEDS + "blog.atom");
        // Row 0 is the newest blog item, the spring release.
        row(screen, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a colon and a space, then the link.
        assertEquals("Our spring release is out: " + FEEDS + "blog/spring-release.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAnItemOpensTheContentPagerAtIt() {
        Activity screen = open(Rss65245.class);
        fetch(screen, FEEDS + "news.xml");
        row(screen, 1).performClick();
        Intent pager = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), pager.getComponent().getClassName());
        // POSITION is the tapped row's index in the list's newest-first order.
        assertEquals(1, pager.getIntExtra("POSITION", -1));
        assertTrue(pager.getLongExtra("CHANNELID", -1) > 0);
        assertEquals("Headlines", pager.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        assertEquals(Rss65245.class.getName(), ((Intent) pager.getParcelableExtra("UP_INTENT")).getComponent().getClassName());
        assertEquals(R.style.ActivityTheme_Rss65245, pager.getIntExtra("ThemeResourceId", 0));
    }

    @Test
    public void aFeedFetchedFiveMinutesAgoOrMoreIsFetchedAgainOnOpen() {
        Uri channel = RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ChannelContract.CONTENT_URI, channel(FEEDS + "news.xml"));
        // Both five and six minutes since the last update must trigger a fetch on open.
        // getNextStartedService takes each intent, so the second pass sees only its own.
        for (int minutesAgo : new int[] {5, 6}) {
            ContentValues fetched = new ContentValues();
            // Stored through DateFormatter so the value has the same form the app writes.
            fetched.put("last_update", DateFormatter.getDateString(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L)));
            RuntimeEnvironment.getApplication().getContentResolver().update(RssContract.ChannelContract.CONTENT_URI, fetched, "_id = ?",
                    new String[] {channel.getLastPathSegment()});
            open(Rss65245.class).finish();
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void aPhotoCappedByAnAncestorItIsNotInKeepsItsShape() {
        Activity photos = open(Rss71256.class);
        // The view is placed in the activity's content, and the view with id photo is not among
        // its ancestors.
        AspectRatioImageView photo = new AspectRatioImageView(photos, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "1").addAttribute(R.attr.parentView, "@id/photo").addAttribute(R.attr.widthRatio, "0.5").build());
        photo.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        ((ViewGroup) photos.findViewById(android.R.id.content)).addView(photo);
        photo.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 300 × 100 / 200 = 150: the height follows the 200×100 bitmap's own 2:1 shape at the
        // measured width of 300.
        assertEquals(150, photo.getMeasuredHeight());
    }

    static Activity open(Class<? extends Activity> screen) {
        // setup() takes the activity through its start-up lifecycle; idling runs work it posts,
        // such as starting the fetch service.
        Activity activity = opened(Robolectric.buildActivity(screen).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Notes a screen the test opened, to be closed after the test; gives its activity. */
    static <T extends Activity> T opened(ActivityController<T> screen) {
        // Recorded so closeOpenedScreens() closes it after the test.
        OPENED.add(screen);
        return screen.get();
    }

    /**
     * Closes the screens the test opened and waits until their loaders' background queries are
     * over. Robolectric drops the providers after each test; a query after that would make a new
     * feeds provider on this test's database, and the next test would read and write through it.
     */
    @SuppressWarnings("deprecation")
    static void closeOpenedScreens() {
        for (ActivityController<?> screen : OPENED) {
            // The loader with id 1 is taken before close(), while the activity still holds it.
            AsyncTaskLoader<?> items = (AsyncTaskLoader<?>) screen.get().getLoaderManager().getLoader(1);
            screen.close();
            // A cancelled load that is still running keeps this loop going; the main looper is
            // idled and the thread sleeps 10 ms between checks.
            while (items != null && items.isLoadInBackgroundCanceled()) {
                shadowOf(Looper.getMainLooper()).idle();
                LockSupport.parkNanos(10_000_000);
            }
        }
        OPENED.clear();
    }

    /** Does the system's part for the fetch the screen started, then waits until the screen shows the stored items. */
    static void fetch(Activity screen, String feedUrl) {
        // The screen must have started a service, and its URL must be the feed the caller expects.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(feedUrl, intent.getStringExtra("URL"));
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        int stored;
        // Counts the rows now stored for the intent's channel; this is the number the adapter
        // should reach.
        try (Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.ItemContract.CONTENT_URI, null,
                "channel_id = ?", new String[] {String.valueOf(intent.getLongExtra("CHANNEL_ID", -1))}, null)) {
            stored = items.getCount();
        }
        RecyclerView.Adapter<?> shown = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds. If the count never matches,
        // the loop simply ends and the caller's assertions report it.
        for (int tries = 0; tries < 1000 && shown.getItemCount() != stored; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // A last idle lets the recycler lay out the rows the adapter now holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup grid(Activity screen) {
        ViewGroup recycler = screen.findViewById(R.id.recycler);
        // Rows are read as children of the recycler's first child, not of the recycler itself.
        return (ViewGroup) recycler.getChildAt(0);
    }

    static ViewGroup row(Activity screen, int position) {
        return (ViewGroup) grid(screen).getChildAt(position);
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(screen).getChildCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static ContentValues channel(String url) {
        ContentValues channel = new ContentValues();
        // The URL doubles as the channel's title.
        channel.put("title", url);
        channel.put("link", url);
        return channel;
    }

    private static void storeOldStory(Uri channel) {
        ContentValues old = new ContentValues();
        // Tied to the given channel by the id at the end of its URI. The 2025-01-01 date places
        // the story below every item the news feed serves.
        old.put("channel_id", channel.getLastPathSegment());
        old.put("title", "Old story");
        old.put("link", FEEDS + "news/old.html");
        old.put("pubdate", "2025-01-01 00:00:00.000");
        old.put("last_update", "2025-01-01 00:00:00.000");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ItemContract.CONTENT_URI, old);
    }
}
