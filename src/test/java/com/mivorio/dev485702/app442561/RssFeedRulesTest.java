package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** The rules the feed lists rest on: reading RSS and Atom. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedRulesTest {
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
        assertEquals("2025-03-03 08:15:00.000", bridge.getAsString("pubdate"));
        assertEquals(FEEDS + "images/news1.png", bridge.getAsString("thumb"));
        assertEquals("2025-03-04 08:30:00.000", news.get(3).getAsString("pubdate"));

        List<ContentValues> blog = RssService.fetch(FEEDS + "blog.atom", true);
        assertEquals(4, blog.size());
        ContentValues moving = blog.get(0);
        assertEquals(FEEDS + "blog/moving.html", moving.getAsString("link"));
        assertEquals(FEEDS + "images/blog1.png", moving.getAsString("media_link"));
        assertEquals("Boxes, cables and a lot of coffee: notes from our move.", moving.getAsString("summary"));
        assertEquals("2025-02-20 14:00:00.000", moving.getAsString("pubdate"));
        assertEquals("Five people, three time zones, one inbox.", blog.get(2).getAsString("content"));
        assertEquals("2025-03-01 07:00:00.000", blog.get(2).getAsString("pubdate"));

        ContentValues garden = RssService.fetch(FEEDS + "gallery.atom", true).get(1);
        assertEquals(FEEDS + "images/photo4.png", garden.getAsString("media_link"));
        assertEquals(FEEDS + "images/photo4_thumb.png", garden.getAsString("thumb"));
        ContentValues morning = RssService.fetch(FEEDS + "photos.xml", false).get(0);
        assertNull(morning.getAsString("media_link"));
        assertNull(morning.getAsString("thumb"));
    }
}
