package com.mivorio.dev485702.app442561;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Date;

/**
 * A list of the videos of one YouTube feed (getFeedUrl): the stored videos show at once, and
 * YouTubeService fetches the feed in the background when it was last fetched five minutes ago or
 * more, when asked to refresh (from the first page), or for the next page.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, RssItemCallbacks.ItemOpenListener {
    /**
     * Both actions carry the feed's address as the URL extra; broadcasts for other feeds are
     * ignored.
     */
    private static final String FEED_STARTING = "com.mivorio.dev485702.app442561.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "com.mivorio.dev485702.app442561.intent.action.FEED_PROCESSED";
    /**
     * Five minutes in ms: 5 × 60 × 1000 = 300000.
     */
    private static final long REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * -1 until onCreate has stored the channel row; loadFeed and the loader read it only after
     * that.
     */
    private long channelId = -1;
    private MenuItem refreshItem;
    private boolean refreshing;

    /** Starts and ends of the fetches of this screen's feed (the RSS feeds' come the same way). */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getFeedUrl().equals(intent.getStringExtra("URL"))) {
                // Only FEED_STARTING turns the refresh state on; FEED_PROCESSED turns it off.
                refreshing = FEED_STARTING.equals(intent.getAction());
                showRefreshItem();
                if (refreshing) {
                    showRefreshIndicator();
                } else {
                    onFeedLoaded();
                }
            }
        }
    };

    protected abstract String getFeedUrl();

    /** A fetch of the feed has ended. */
    protected abstract void onFeedLoaded();

    /** A fetch of the feed has started. */
    protected abstract void showRefreshIndicator();

    /** Whether the screen reports a compact layout (nothing here reads it). */
    protected abstract boolean isCompactLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentValues channel = new ContentValues();
        channel.put("title", getFeedUrl());
        channel.put("link", getFeedUrl());
        // A channel row is inserted on every create. The returned id selects the videos and keys
        // the stored refresh date, so it must be set before the loader starts.
        channelId = ContentUris.parseId(getContentResolver().insert(RssContract.ChannelContract.CONTENT_URI, channel));
        IntentFilter filter = new IntentFilter(FEED_STARTING);
        filter.addAction(FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so fetches are also heard while the
        // screen is stopped.
        registerReceiver(feedReceiver, filter);
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen checks the five-minute rule, and a recent fetch is not
        // repeated.
        loadFeed(false, false);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }

    /** Fetches the feed again from its first page. */
    protected final void refreshFeed() {
        loadFeed(true, false);
    }

    /**
     * Fetches the feed (its next page, or from its first) when forced or when its last fetch,
     * which YouTubeService dates as it starts, was five minutes ago or more.
     */
    protected final void loadFeed(boolean force, boolean nextPage) {
        // The date is stored as text under the channel id; none stored means never fetched.
        String refreshed = getSharedPreferences("com.mivorio.dev485702.app442561.YouTubeRefreshDates", Context.MODE_PRIVATE).getString(String.valueOf(channelId), null);
        Date lastRefresh = refreshed == null ? null : DateFormatter.parseDate(refreshed);
        // Example: a fetch dated 4 minutes ago gives 240000 < 300000, so nothing starts. At 5
        // minutes one does.
        if (force || lastRefresh == null || new Date().getTime() - lastRefresh.getTime() >= REFRESH_INTERVAL) {
            startService(new Intent(this, YouTubeService.class)
                    .putExtra("URL", getFeedUrl())
                    .putExtra("CHANNEL_ID", channelId)
                    .putExtra("NEXT_PAGE", nextPage)
                    .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this channel's rows, so feeds sharing the video table stay apart.
        return new android.support.v4.content.CursorLoader(this, YouTubeContract.Items.CONTENT_URI,
                new String[] {"_id", "title", "description", "link", "thumb", "pubdate"}, "channel_id = ?", new String[] {String.valueOf(channelId)});
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    /** A tapped video opens in the app that shows YouTube videos (or a browser). */
    @Override
    public void onItemOpen(Cursor cursor, int position) {
        try {
            // Throws when no installed app takes the link; the user gets a toast instead.
            IntentHelper.openUrl(this, cursor.getString(cursor.getColumnIndexOrThrow("link")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A fetch may have started before the menu existed, so its state is applied at once.
        refreshItem = menu.findItem(R.id.refresh);
        showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The refresh item spins while a fetch runs. */
    private void showRefreshItem() {
        // Null until the options menu exists. Meanwhile the state is kept in refreshing and shown
        // once it does.
        if (refreshItem != null && refreshing) {
            MenuItemCompat.expandActionView(refreshItem);
        } else if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }
}
