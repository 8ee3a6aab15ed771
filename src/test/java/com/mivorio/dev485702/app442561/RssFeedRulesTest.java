/*
 * Checks how RssService reads RSS and Atom feeds, and how it handles a feed that breaks off
 * partway, against feeds served by a local StandInServer. The first test calls RssService.fetch
 * directly and checks the ContentValues keys it fills for each item. The second test stores a
 * channel and one item through the content resolver. It then runs the service's onHandleIntent on
 * its own thread with a time limit, and checks the toast, the broadcast and the stored rows
 * afterwards.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The rules the feed lists rest on: reading RSS and Atom, and a feed that cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedRulesTest {
    /**
     * Every feed URL is built from this base, so its port must match the one StandInServer.start
     * is given below.
     */
    private static final String FEEDS = "http://127.0.0.1:8382/rss/";

    @BeforeClass
    public static void serveFeeds() throws Exception {
        StandInServer.start(8382, null, null);
    }

    @Test
    public void rssAndAtomItemsAreReadWithTheirTextDatesAndMedia() throws Exception {
        List<ContentValues> news = RssService.fetch(FEEDS + "news.xml", true);
        assertEquals(5, news.size());
        ContentValues bridge = news.get(0);
        assertEquals("Harbour bridge reopens after repairs", bridge.getAsString("title"));
        assertEquals(FEEDS + "news/bridge.html", bridge.getAsString("link"));
        assertTrue(bridge.getAsString("description").startsWith("<p>Traffic is flowing"));
        assertTrue(bridge.getAsString("content").contains("patience"));
        // Dates come back in the form yyyy-MM-dd HH:mm:ss.SSS.
        assertEquals("2025-03-03 08:15:00.000", bridge.getAsString("pubdate"));
        assertEquals(FEEDS + "images/news1.png", bridge.getAsString("thumb"));
        // fetch keeps the feed's own order rather than sorting by date: the list screens, which
        // sort newest first, show the bridge story third, not first.
        assertEquals("2025-03-04 08:30:00.000", news.get(3).getAsString("pubdate"));

        List<ContentValues> blog = RssService.fetch(FEEDS + "blog.atom", true);
        assertEquals(4, blog.size());
        ContentValues moving = blog.get(0);
        assertEquals(FEEDS + "blog/moving.html", moving.getAsString("link"));
        // For these Atom entries the picture is under media_link and the short text under summary,
        // rather than thumb and description.
        assertEquals(FEEDS + "images/blog1.png", moving.getAsString("media_link"));
        assertEquals("Boxes, cables and a lot of coffee: notes from our move.", moving.getAsString("summary"));
        assertEquals("2025-02-20 14:00:00.000", moving.getAsString("pubdate"));
        assertEquals("Five people, three time zones, one inbox.", blog.get(2).getAsString("content"));
        assertEquals("2025-03-01 07:00:00.000", blog.get(2).getAsString("pubdate"));

        // This gallery entry has both a full picture (media_link) and a separate thumbnail
        // (thumb).
        ContentValues garden = RssService.fetch(FEEDS + "gallery.atom", true).get(1);
        assertEquals(FEEDS + "images/photo4.png", garden.getAsString("media_link"));
        assertEquals(FEEDS + "images/photo4_thumb.png", garden.getAsString("thumb"));
        ContentValues morning = RssService.fetch(FEEDS + "photos.xml", false).get(0);
        assertNull(morning.getAsString("media_link"));
        assertNull(morning.getAsString("thumb"));
    }

    @Test
    public void aFeedCutOffInsideAnElementEndsItsFetchWithTheErrorAndKeepsTheStoredItems() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("link", FEEDS + "cut_off.atom");
        // The new channel's id is the last segment of the URI that insert returns; the service
        // intent and the stored item both use it.
        Uri cutOff = RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ChannelContract.CONTENT_URI, channel);
        ContentValues stored = new ContentValues();
        stored.put("channel_id", cutOff.getLastPathSegment());
        // The item stored before the fetch; it should be the only row the channel has once the
        // failed fetch ends.
        stored.put("pubdate", "2025-03-01 10:00:00.000");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RssContract.ItemContract.CONTENT_URI, stored);
        // The three extras the list screens also put on their service intents: the feed URL, the
        // channel id as a long, and the flag that asks for stored items missing from the feed to
        // be removed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class).putExtra("URL", FEEDS + "cut_off.atom")
                .putExtra("CHANNEL_ID", Long.parseLong(cutOff.getLastPathSegment())).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        // create() runs the service's setup without handling any intent; onHandleIntent is called
        // by hand below.
        RssService service = Robolectric.buildIntentService(RssService.class, intent).create().get();
        // On the service's own thread, as IntentService runs it; a fetch that never ends fails here.
        Thread fetch = new Thread(() -> service.onHandleIntent(intent));
        // A daemon thread, so a fetch that hangs cannot keep the test JVM from exiting after join
        // gives up.
        fetch.setDaemon(true);
        fetch.start();
        fetch.join(10000);
        assertFalse(fetch.isAlive());
        // The toast and the broadcasts are posted to the main looper from the fetch thread, so the
        // looper must run before they can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The feed could not be read.", ShadowToast.getTextOfLatestToast());
        assertEquals("com.mivorio.dev485702.app442561.intent.action.FEED_PROCESSED",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1).getAction());
        // The pre-stored item is still there and nothing was added, even though removal of missing
        // items was asked for.
        assertEquals(List.of("2025-03-01 10:00:00.000"), pubdates(cutOff));
    }

    /**
     * Returns the pubdate of each stored item of the channel, in cursor order; the cursor is
     * closed by try-with-resources.
     */
    private static List<String> pubdates(Uri channel) {
        List<String> dates = new ArrayList<>();
        try (Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(RssContract.ItemContract.CONTENT_URI,
                new String[] {"pubdate"}, "channel_id = ?", new String[] {channel.getLastPathSegment()}, null)) {
            while (items.moveToNext()) {
                dates.add(items.getString(0));
            }
        }
        return dates;
    }
}
