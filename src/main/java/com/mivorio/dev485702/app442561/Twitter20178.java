/*
 * Shows a Twitter timeline in a RecyclerView, with pull-to-refresh for newer tweets and endless
 * scrolling for older ones. refreshNewer and loadOlder both set the loading flag, show the refresh
 * indicators and start a TimelineLoader. The loader's paging comes from the adapter's first tweet
 * (since id) or last tweet (max id). The loader reports back through the TweetListener callbacks,
 * which merge tweets into the adapter, fill the thumbnail cache and clear the flag. The scroll and
 * swipe listeners at the bottom trigger the two loads, and onCreate starts the first loadOlder on
 * an empty adapter.
 */
package com.mivorio.dev485702.app442561;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20178 extends MivorioActivity implements TweetLoaderTask.TweetListener {
    /**
     * Static, so every instance shares it; onCreate overwrites it from string resources, and
     * loadTweets passes it to the loader as its only argument.
     */
    private static String screenName;
    private static String listName;
    private static String searchString;
    private static MivorioActivity.ReachabilityChecker reachabilityChecker;
    /**
     * Thumbnail cache keyed by string. It is handed to every TimelineLoader, filled in
     * onTweetsLoaded, and lives as long as this activity instance.
     */
    private final ConcurrentHashMap<String, String> cache;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    static {
        screenName = "";
        listName = "";
        searchString = "";
        reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    }

    private final int mode;
    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;
    private Toast toast;
    private boolean hasMore;
    private boolean paused;
    private MenuItem refreshItem;
    /**
     * Guards against overlapping loads; the scroll listener and onCreateOptionsMenu also read it.
     */
    boolean loading;
    private TweetLoaderTask loadTask;
    private SwipeRefreshLayout swipeRefresh;


    int pendingGroupId = -1;

    public Twitter20178() {
        this.cache = new ConcurrentHashMap<String, String>(20);
        this.mode = 0;
        this.consumerKey = "YOUR_CONSUMER_KEY";
        this.consumerSecret = "YOUR_CONSUMER_SECRET";
        this.accessToken = "";
        this.accessTokenSecret = "";
        this.toast = null;
        this.hasMore = false;
        this.paused = false;
        this.loading = false;
        this.loadTask = null;
    }

    /**
     * Builds a chooser for sharing the text of the tweet at adapter position groupId. It returns
     * null for a negative position, an empty adapter, a position past the end (the index exception
     * is swallowed), a null tweet, or null or empty text, so callers must check for null.
     */
    private Intent getShareIntent(final int groupId) {
        if (groupId < 0) {
            return null;
        }
        if (adapter == null || (adapter.getItemCount() == 0)) {
            return null;
        }
        final Intent shareIntent = new Intent("android.intent.action.SEND");
        Tweet tweet = null;
        try {
            tweet = adapter.getItem(groupId);
        } catch (IndexOutOfBoundsException e) {

        }
        boolean hasText = false;
        if (tweet != null) {
            final String text = tweet.getText();
            if (text != null && !text.equals("")) {
                hasText = true;
            }
            if (hasText) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                return Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Each call creates a new TimelineLoader and runs it once; results come back through
     * onTweetsLoaded, onRateLimited or showError on this activity.
     */
    private void loadTweets(final Paging paging, final boolean newer) {
        (new TimelineLoader(cache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer)).execute(new String[]{Twitter20178.screenName});
    }

    /**
     * Drives two indicators, the swipe spinner and the expandable refresh menu item; either may be
     * null, and the menu item stays null until onCreateOptionsMenu has run.
     */
    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        if (loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    /**
     * Pages backwards from the last shown tweet: with a last id of 1000 the max id becomes 999, so
     * that tweet is not fetched again. Returns null when the adapter is missing or empty or the
     * last tweet has no id, as on the first load from onCreate.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (this.adapter != null) {
            int index = this.adapter.getItemCount() - 1;
            if (index >= 0) {
                try {
                    if (index < this.adapter.getItemCount()) {
                        final Tweet tweet = this.adapter.getItem(index);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(tweet.getId() - 1L);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Never returns null. The since id is set to the top tweet's id only when such a tweet exists,
     * so an empty adapter yields a Paging with no since id.
     */
    private Paging getNewerPaging() {
        final Paging paging = new Paging();
        if (this.adapter != null) {
            try {
                if (this.adapter.getItemCount() > 0) {
                    final Tweet tweet = this.adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
                        paging.setSinceId(tweet.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * Called from the refresh menu item and the swipe gesture; fetches tweets newer than the one
     * at the top.
     */
    final void refreshNewer() {
        // The flag blocks overlapping loads; it is cleared only in onTweetsLoaded or
        // onRateLimited, not in showError.
        if (!this.loading) {
            this.loading = true;
            this.showRefreshing();
            this.loadTweets(this.getNewerPaging(), true);
        }
    }

    /**
     * Called from onCreate and when scrolling reaches the end; appends tweets older than the last
     * one shown.
     */
    final void loadOlder() {
        if (!this.loading) {
            this.loading = true;
            this.showRefreshing();
            this.loadTweets(this.getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Kept in private preferences so the retry time outlives this activity; if none is stored,
        // the call returns the default given here.
        final SharedPreferences prefs = this.getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        return (prefs != null) ? prefs.getString("RETRY_TIME", "") : "";
    }

    @Override
    public final void setRetryTime(final String retryTime) {
        // A null argument is ignored and leaves the stored value unchanged; commit writes
        // synchronously before returning.
        if (retryTime != null) {
            final SharedPreferences prefs = this.getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putString("RETRY_TIME", retryTime);
                    edit.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date date) {
        String message = "";
        // A positive diff is the time left until the limit resets. Any nonzero diff becomes whole
        // minutes rounded down, with a minimum of 1: 90,000 ms gives 1, and a date already past
        // (negative diff) also gives 1. Only an exact zero difference shows the clock time
        // instead.
        final long diff = date.getTime() - System.currentTimeMillis();
        if (diff != 0L) {
            long minutes = diff / 60000L;
            if (minutes <= 0L) {
                minutes = 1L;
            }
            message = this.getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            message = this.getString(R.string.twitter_rate_limit_exceeded_time, simpleDateFormat.format(date));
        }
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Clears both indicators and the flag, so a later refresh or scroll can start a new load.
        this.hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void onTweetsLoaded(final List<Tweet> tweets, final HashMap<String, String> fetchedThumbnails, final boolean newer, final Paging paging) {
        if (adapter != null && tweets != null) {
            // Newer results are kept only if a tweet is non-null, has an id and is not the
            // since-id tweet already on top; if paging is null, nothing is prepended. Older
            // results are appended in list order with no filtering.
            if (newer) {
                // Newer tweets are prepended from the end so the newest ends up on top
                final ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
                Tweet tweet;
                while (iterator.hasPrevious()) {
                    tweet = iterator.previous();
                    // Walking backwards while prepending keeps the list's order: for [C, B, A] the
                    // prepends go A, B, C, which leaves C at position 0.
                    if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId()) {
                        adapter.prepend(tweet);
                    }
                }
            } else {
                final Iterator<Tweet> iterator = tweets.iterator();
                while (iterator.hasNext()) {
                    adapter.append(iterator.next());
                }
            }
        }
        if (fetchedThumbnails != null) {
            for (final Map.Entry<String, String> entry : fetchedThumbnails.entrySet()) {
                // Keeps the first value stored for each key, so later loads never overwrite a
                // cached thumbnail.
                if (this.cache.get(entry.getKey()) == null) {
                    this.cache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Runs even when adapter or tweets is null, so each load that reaches this callback
        // releases the flag.
        this.loadTask = null;
        this.hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void showError(final String message) {
        // Shows the message as a long toast and leaves the refresh indicators as they are.
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Twitter20178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The group id is used as the pressed tweet's adapter position, both for sharing and for
        // following.
        final int groupId = menuItem.getGroupId();
        switch (menuItem.getItemId()) {
            case R.id.share: {
                if (groupId >= 0) {
                    final Intent shareIntent = this.getShareIntent(groupId);
                    if (shareIntent != null) {
                        try {
                            this.startActivity(shareIntent);
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                    // Consumes the event whenever the position is non-negative, even if no intent
                    // was built or no app could handle it; a negative position falls through to
                    // the superclass.
                    return true;
                }
                break;
            }
            case R.id.follow_user: {
                adapter.followUser(this, groupId, 1);
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Twitter20178_activity_title);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        final Resources resources = this.getApplicationContext().getResources();
        if (resources != null) {
            // Fills the static fields shared by all instances; the screen name read here is what
            // every later load requests.
            screenName = resources.getString(R.string.Twitter20178_screen_name);
            listName = resources.getString(R.string.Twitter20178_list_name);
            searchString = resources.getString(R.string.Twitter20178_search_string);
        }

        this.adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new LoadOlderOnScroll(this));
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setOnRefreshListener(new RefreshOnSwipe(this));
        }
        // First load: the adapter is still empty, so getOlderPaging returns null and the loader
        // receives no paging.
        this.loadOlder();
        findViewById(R.id.contentAdLayout);
        AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
        AdController.setAdsVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu is built after onCreate has started its first load, when refreshItem was still
        // null and showRefreshing could not expand it, so the refreshing state is applied again
        // here.
        if (this.loading) {
            this.showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
        AdController.setAdsVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                this.refreshNewer();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collapses both indicators and cancels any held task when the activity leaves the
        // foreground.
        this.hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.twitter_main);
    }

    /**
     * Starts an older-page load whenever a scroll leaves the last item on screen and no load is
     * running.
     */
    static final class LoadOlderOnScroll extends RecyclerView.OnScrollListener {
        final Twitter20178 activity;

        LoadOlderOnScroll(final Twitter20178 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The check childCount + first visible position >= itemCount means the last item is
            // showing: 5 children starting at position 15 with 20 items gives 20 >= 20. In an
            // empty list the first position is RecyclerView.NO_POSITION (-1), so 0 - 1 >= 0 fails
            // and no load starts.
            final int childCount = activity.layoutManager.getChildCount();
            final int itemCount = activity.layoutManager.getItemCount();
            final int firstVisiblePosition = activity.layoutManager.findFirstVisibleItemPosition();
            // Load older tweets once the end of the list is visible
            if (!activity.loading && childCount + firstVisiblePosition >= itemCount) {
                activity.loadOlder();
            }
        }
    }

    /**
     * Maps the swipe-down gesture to refreshNewer, the same load the refresh menu item starts.
     */
    static final class RefreshOnSwipe implements SwipeRefreshLayout.OnRefreshListener {
        final Twitter20178 activity;

        RefreshOnSwipe(final Twitter20178 activity) {
            this.activity = activity;
        }

        @Override
        public final void onRefresh() {
            activity.refreshNewer();
        }
    }
}
