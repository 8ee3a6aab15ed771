/*
 * Handles each request intent on the IntentService worker thread. It reads the URL, CHANNEL_ID,
 * MEDIA_SUPPORT and REMOVE_ITEMS_NOT_IN_FEED extras and pulls the items out of the downloaded XML
 * with fetch. It then writes them to the item table, updating rows that match by link or title and
 * inserting the rest. Each pass stamps its items with one time, which is used to drop rows the
 * feed no longer has and is saved per channel in shared preferences. Network and parse failures
 * become a toast posted to the main thread.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one feed (RSS 2.0, RSS 1.0 or Atom) into the items of its channel, announcing the start
 * and the end of the work with the FEED_STARTING and FEED_PROCESSED broadcasts.
 */
public class RssService extends IntentService {
    /**
     * The Media RSS namespace; because the parser processes namespaces, readElement matches
     * media:content and media:thumbnail by it rather than by prefix.
     */
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    /** Requests started and not yet finished; FEED_PROCESSED goes out when none is left. */
    private static int activeRequests = 0;
    /**
     * Made in onCreate on the main thread, so the toasts it posts run there, while onHandleIntent
     * runs on the worker thread.
     */
    private Handler handler;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String feedUrl = workIntent.getStringExtra("URL");
        // A missing CHANNEL_ID becomes "-1", the value that is then written to channel_id and used
        // in the selections.
        String channelId = String.valueOf(workIntent.getLongExtra("CHANNEL_ID", -1));
        announce("com.mivorio.dev485702.app442561.intent.action.FEED_STARTING", feedUrl, true);
        activeRequests++;
        // Every item this pass sees is stamped with it, so the channel's items stamped earlier are
        // the ones no longer in the feed.
        String refreshTimeStamp = DateFormatter.getCurrentDateString();
        try {
            List<ContentValues> items = fetch(feedUrl, workIntent.getBooleanExtra("MEDIA_SUPPORT", false));
            ContentResolver contentResolver = getContentResolver();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                item.put("last_update", refreshTimeStamp);
                // An item is known by its link, or by its title when it has none.
                String key = item.getAsString("link") != null ? "link" : "title";
                // update returns the number of rows it changed, so 0 means no row of this channel
                // matched and the item is inserted; an item with neither link nor title is always
                // inserted. Example: an item with link L in channel 7 rewrites the row whose
                // channel_id is 7 and link is L.
                if (item.getAsString(key) == null || contentResolver.update(RssContract.ItemContract.CONTENT_URI, item,
                        "channel_id = ? AND " + key + " = ?", new String[] {channelId, item.getAsString(key)}) == 0) {
                    contentResolver.insert(RssContract.ItemContract.CONTENT_URI, item);
                }
            }
            if (workIntent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Runs only after every item is written, so all of this pass's rows already carry
                // the new stamp and are kept.
                contentResolver.delete(RssContract.ItemContract.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] {channelId, refreshTimeStamp});
            }
            // Reached only when the fetch succeeded, so a failed pass records no refresh date.
            getSharedPreferences("com.mivorio.dev485702.app442561.RssRefreshDates", MODE_PRIVATE).edit()
                    .putString(channelId, refreshTimeStamp).commit();
        } catch (IOException e) {
            // A failure skips the remaining writes, the deletion and the refresh date, but the
            // counter below still goes down.
            showToast(R.string.no_data_connection);
        } catch (XmlPullParserException e) {
            showToast(R.string.feed_not_readable);
        }
        activeRequests--;
        if (activeRequests == 0) {
            announce("com.mivorio.dev485702.app442561.intent.action.FEED_PROCESSED", feedUrl, false);
        }
    }

    private void announce(String action, String feedUrl, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", feedUrl);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /** Toasts go through the main thread; before onCreate there is none to show them. */
    private void showToast(final int messageId) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** The feed's items (RSS item or Atom entry), with the media addresses when asked for. */
    static List<ContentValues> fetch(String feedUrl, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        // Connecting and reading each give up after 15 seconds with an IOException, which
        // onHandleIntent turns into the no-connection toast.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<ContentValues> items = new ArrayList<>();
            ContentValues item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                boolean itemTag = "item".equals(name) || "entry".equals(name);
                // Elements outside an item, such as the channel's own title, are ignored because
                // item is null there.
                if (event == XmlPullParser.START_TAG && itemTag) {
                    item = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && itemTag) {
                    items.add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    // readElement may read through the element's text and end tag, so the loop
                    // resumes after the element.
                    readElement(parser, name, item, mediaSupport);
                }
            }
            return items;
        } finally {
            connection.disconnect();
        }
    }

    private static void readElement(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        String href = parser.getAttributeValue(null, "href");
        // Checked before the names below, so media:content is taken as a media address and not as
        // Atom content.
        if (MEDIA.equals(parser.getNamespace()) || name.equals("enclosure")) {
            // media:content, media:thumbnail or an RSS enclosure
            putMedia(item, name.equals("thumbnail") ? "thumb" : "media_link", parser.getAttributeValue(null, "url"), mediaSupport);
        } else if (name.equals("link") && href != null) {
            // Atom: the item's page, or its enclosure
            String rel = parser.getAttributeValue(null, "rel");
            // Links with any other rel, such as self, are ignored.
            if (rel == null || rel.equals("alternate")) {
                item.put("link", href);
            } else if (rel.equals("enclosure")) {
                putMedia(item, "media_link", href, mediaSupport);
            }
        } else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("summary")) {
            // RSS links carry their address as text, which is why they reach this branch and not
            // the href one.
            item.put(name, readText(parser));
        } else if (name.equals("encoded") || name.equals("content")) {
            item.put("content", readText(parser));
        } else if (name.equals("pubDate") || name.equals("published") || name.equals("date")
                || (name.equals("updated") && !item.containsKey("pubdate"))) {
            Date date = DateFormatter.parseDate(readText(parser));
            if (date != null) {
                item.put("pubdate", DateFormatter.getDateString(date));
            }
        }
    }

    /** The first address of each kind counts. */
    private static void putMedia(ContentValues item, String column, String address, boolean mediaSupport) {
        // Example: an item with two enclosures keeps the first url, and with mediaSupport off no
        // media column is set.
        if (mediaSupport && address != null && !item.containsKey(column)) {
            item.put(column, address);
        }
    }

    /** The element's text, with the text of the elements inside it (Atom's xhtml). */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // At a START_TAG of depth d, the element's own END_TAG also reports depth d while nested
        // end tags report more, so the loop stops at the element's end.
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The feed ends inside an element", parser, null);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }
}
