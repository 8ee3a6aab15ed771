/*
 * Robolectric tests of the Twitter timeline screens Twitter19165, Twitter19166 and Twitter20178:
 * the first load, paging older tweets on scroll, refresh for newer ones, the per-row context menu,
 * and rate limiting with its stored retry time. The loads run as AsyncTasks, TimelineLoader among
 * them. setUp makes them run inline, and their results are applied only when idle() drains the
 * main looper, so every step that starts a load is followed by idle(). The helpers compare the
 * adapter's ids with a descending run of ids, because the timeline is shown newest first.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The Twitter screens against the stand-in API (stubs/server/files/twitter/timelines.json). */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    @Before
    public void setUp() throws Exception {
        // Starts the API the screens' loads query, before any screen is opened.
        standin.TwitterApi.start();
        // The loads run as soon as they start; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * setupActivity starts the first load and idling applies its result, so the screen returned
     * already holds its first page.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.setupActivity(screen);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are read in adapter order, so a wrong order fails the check just as a missing or
     * duplicated tweet does.
     */
    private static List<Long> ids(TweetAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }

    /**
     * Both ends are included. For example, idsFrom(1125, 1106) gives 20 ids, from 1125 down to
     * 1106.
     */
    private static List<Long> idsFrom(long newest, long oldest) {
        List<Long> ids = new ArrayList<>();
        for (long id = newest; id >= oldest; id--) {
            ids.add(id);
        }
        return ids;
    }

    private static View row(Twitter19165 screen, int position) {
        // Rows are found one level below the recycler's first child, so position counts that
        // child's children.
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(position);
    }

    /** Long-presses the row and picks the context menu's item at that index. */
    private static void pickFromContextMenu(Twitter19165 screen, int position, int item) {
        row(screen, position).performLongClick();
        idle();
        // Item 0 is share and item 1 is follow, as the two tests using this helper expect.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void timelineShowsTheAccountsTweetsNewestFirst() {
        Twitter19165 screen = open(Twitter19165.class);
        // The first page holds 20 tweets, 1125 down to 1106.
        assertEquals(idsFrom(1125, 1106), ids(screen.adapter));
        View first = row(screen, 0);
        assertEquals("Mivorio News @mivorio_news", ((TextView) first.findViewById(R.id.tweet_author)).getText().toString());
        assertEquals("Our spring issue is out: twelve pages on city gardens.", ((TextView) first.findViewById(R.id.tweet_text)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.tweet_thumbnail)).getDrawable());
    }

    @Test
    public void scrollingToTheEndLoadsOlderTweets() {
        Twitter19165 screen = open(Twitter19165.class);
        // Position 19 is the last of the 20 rows. Reaching it loads the older page, which adds
        // 1105 to 1101.
        screen.layoutManager.scrollToPosition(19);
        idle();
        assertEquals(idsFrom(1125, 1101), ids(screen.adapter));
    }

    @Test
    public void refreshFromTheMenuAddsNewerTweetsAtTheTop() throws InterruptedException {
        Twitter19166 screen = open(Twitter19166.class);
        assertEquals(idsFrom(1208, 1201), ids(screen.adapter));
        // Refresh is sent only after the newer tweets exist. The list then gains 1210 and 1209
        // above 1208.
        Thread.sleep(1100); // the account posts two tweets a second after it is first shown
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(idsFrom(1210, 1201), ids(screen.adapter));
    }

    @Test
    public void shareOffersTheTweetsText() {
        Twitter19165 screen = open(Twitter19165.class);
        pickFromContextMenu(screen, 1, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.adapter.getItem(1).getText(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followHandsTheAuthorsFollowPageToAnotherApp() {
        Twitter19165 screen = open(Twitter19165.class);
        pickFromContextMenu(screen, 0, 1);
        Intent follow = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("https://twitter.com/intent/follow?screen_name=mivorio_news", follow.getDataString());
    }

    @Test
    public void rateLimitedAccountShowsTheWaitAndLoadsByPullingAfterTheReset() throws InterruptedException {
        Twitter20178 screen = open(Twitter20178.class);
        // The wait is shown in whole minutes, which comes to 1 for this account.
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, 1L), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adapter.getItemCount());
        // Sleeps until 50 ms past the screen's retry time, which is in epoch milliseconds. The
        // sleep is clamped at zero if that time has already passed.
        Thread.sleep(Math.max(0, Long.parseLong(screen.getRetryTime()) - System.currentTimeMillis() + 50));
        View swipe = screen.findViewById(R.id.swipe_container);
        long time = SystemClock.uptimeMillis();
        // A down event followed by a move half the container's height lower makes a pull-down
        // gesture, which starts a load now that the limit has ended.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, swipe.getHeight() / 2f, 0));
        idle();
        // This account's timeline has five tweets, 1305 to 1301.
        assertEquals(idsFrom(1305, 1301), ids(screen.adapter));
    }

    @Test
    public void pagingEndsAtBothEndsOfTheTimelineWithEachTweetOnce() {
        Twitter19165 screen = open(Twitter19165.class);
        screen.layoutManager.scrollToPosition(19);
        idle();
        // After the older page there are 25 rows, and position 24 is the last of them.
        screen.layoutManager.scrollToPosition(24); // max_id below the oldest tweet: an empty page
        idle();
        shadowOf(screen).clickMenuItem(R.id.refresh); // since_id of the newest tweet: an empty page
        idle();
        assertEquals(idsFrom(1125, 1101), ids(screen.adapter));
        // Empty pages at either end must still clear the loading flag.
        assertFalse(screen.loading);
    }

    @Test
    public void rateLimitAndErrorsEndTheLoadWithAMessage() {
        // Storing a retry time five minutes ahead under TWITTER_PREFS makes the screen open while
        // rate limited.
        RuntimeEnvironment.getApplication().getSharedPreferences("TWITTER_PREFS", 0).edit()
                .putString("RETRY_TIME", String.valueOf(System.currentTimeMillis() + 5 * 60000)).commit();
        Twitter19165 screen = open(Twitter19165.class);
        // Still limited: Twitter is not asked, and the wait is told.
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, 4L), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adapter.getItemCount());
        assertFalse(screen.loading);

        // Clearing the retry time lifts the limit, so the next loader does ask Twitter.
        screen.setRetryTime("");
        screen.loading = true;
        // This loader is built by hand for an unknown account. An API error must show its message
        // and still clear loading.
        new TimelineLoader(new ConcurrentHashMap<String, String>(), screen, "key", "secret", "", "", null, false).execute("nobody");
        idle();
        assertEquals("Sorry, that page does not exist.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.loading);
    }
}
