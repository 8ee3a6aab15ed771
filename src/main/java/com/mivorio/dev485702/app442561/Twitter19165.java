/*
 * Shows a timeline of tweets in a RecyclerView, loading older pages when the user scrolls to the
 * end and newer ones on swipe-to-refresh or the refresh menu item. Both paths go through
 * refreshTweets or loadMoreTweets, which set the shared loading flag, show progress, build a
 * twitter4j Paging from the adapter's first or last tweet and start a TimelineLoader for the
 * screen name read in onCreate. Results come back through the TweetListener callbacks;
 * onTweetsLoaded and onRateLimited add tweets or report the wait, then hide progress and clear
 * loading so the next load can start. Thumbnails returned by loaders are merged into one cache
 * handed to every later loader.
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter19165 extends MivorioActivity implements TweetLoaderTask.TweetListener {
    /**
     * Static, so shared by every instance of this activity; onCreate overwrites these three from
     * string resources each time an instance is created.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static ReachabilityChecker helper = new ReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    protected TweetAdapter adapter;

    private MenuItem refreshItem;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1.
     */
    int activityIndex = -1;

    /**
     * Thumbnail cache passed to each TimelineLoader; onTweetsLoaded adds only keys not already
     * present, so an existing entry is never replaced.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);

    private final int offset = 0;

    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";

    private Toast toast = null;
    private boolean paused = false;
    private boolean ready = false;
    /**
     * Guards against overlapping loads: set before each fetch, cleared in onTweetsLoaded and
     * onRateLimited, and also read by the scroll listener and onCreateOptionsMenu.
     */
    boolean loading = false;
    private TweetLoaderTask currentTask = null;

    public Twitter19165() {
        super();
    }

    /**
     * Builds a chooser for sharing the text of the tweet at position, or returns null when the
     * position is negative, the adapter is empty, the item can't be fetched or its text is null or
     * empty; the caller starts nothing on null.
     */
    private Intent createShareIntent(int position) {
        if (position < 0) {
            return null;
        }

        if ((adapter == null) || (adapter.getItemCount() == 0)) {
            return null;
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        Tweet tweet = null;
        // An out-of-range position leaves tweet null, which falls through to the null return.
        try {
            tweet = adapter.getItem(position);
        } catch (IndexOutOfBoundsException ioobe) {
        }

        if (tweet != null) {
            String text = tweet.getText();

            if ((text != null) && (!text.equals(""))) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * insertAtTop travels with the request and comes back in onTweetsLoaded, where it decides
     * between prepending and appending.
     */
    private void fetchTweets(Paging paging, boolean insertAtTop) {
        new TimelineLoader(
                cache,
                this,
                consumerKey,
                consumerSecret,
                accessToken,
                accessSecret,
                paging,
                insertAtTop)
        .execute(screenName);
    }

    /**
     * Either view may be null, the swipe layout if findViewById found none and the menu item
     * before onCreateOptionsMenu has run, hence the checks.
     */
    private void showProgress() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Besides hiding both indicators, cancels and drops currentTask if one is held, so calling
     * this from onPause stops that load.
     */
    private void hideProgress() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Requests tweets strictly older than the last one shown: if the last tweet has id 500, maxId
     * becomes 499 so it is not fetched again. Returns null when the list is empty or the last
     * tweet has no id.
     */
    private Paging createOlderPaging() {
        int oldest;
        Paging paging = null;
        if ((adapter != null) && ((oldest = adapter.getItemCount()-1) >= 0)) {
            try {
                if (oldest < adapter.getItemCount()) {
                    Tweet oldestTweet = adapter.getItem(oldest);
                    if ((oldestTweet != null) && oldestTweet.hasId()) {
                        paging = new Paging();
                        paging.setMaxId(oldestTweet.getId() -1);
                    }
                }

            } catch (ArrayIndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * Always returns a Paging; sinceId is set to the first tweet's id only when the list has one
     * with an id, otherwise the Paging carries no bound.
     */
    private Paging createNewerPaging() {
        Paging paging = null;
        paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet newestTweet = adapter.getItem(0);
                    if ((newestTweet != null) && newestTweet.hasId()) {
                        paging.setSinceId(newestTweet.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
            }
        }

        return paging;
    }

    /**
     * Does nothing while a load runs; otherwise fetches tweets newer than the top one and has them
     * inserted at the top.
     */
    final void refreshTweets() {
        if (!loading) {
            loading = true;
            showProgress();
            fetchTweets(createNewerPaging(), true);
        }
    }

    /**
     * Same guard as refreshTweets, but fetches tweets older than the bottom one and appends them.
     */
    final void loadMoreTweets() {
        if (!loading) {
            loading = true;
            showProgress();
            fetchTweets(createOlderPaging(), false);
        }
    }

    /**
     * Reads the value stored by setRetryTime in the private TWITTER_PREFS file, or an empty string
     * when none was stored.
     */
    @Override
    public final String getRetryTime() {
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("RETRY_TIME", "");
        }
        return "";

    }

    @Override
    public final void setRetryTime(String retryTime) {
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    editor.commit();
                }
            }
        }

    }

    /**
     * diff is retry time minus now in milliseconds. Any nonzero diff is shown as whole minutes,
     * rounded down and raised to at least 1: 150000 ms gives 2, and -5000 ms gives 1. Only an
     * exact zero shows the clock time. Either way the load ends here.
     */
    @Override
    public final void onRateLimited(Date retryTime) {
        long diff = 0;
        diff = retryTime.getTime() - System.currentTimeMillis();
        String txt = "";
        if (diff == 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());
            String time = formatter.format(retryTime);
            txt = getString(R.string.twitter_rate_limit_exceeded_time, time);
        } else {
            long mins = diff / (60 * 1000);
            if (mins <= 0) {
                mins = 1;
            }
            txt = getString(R.string.twitter_rate_limit_exceeded_minutes, mins);
        }

        Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        hideProgress();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> fetchedThumbnails, boolean insertAtTop, Paging requestedPaging) {
        if ((adapter != null) && (tweets != null)) {
            if (insertAtTop) {
                // Walks the batch from its end so that prepending keeps order: for a batch [c, b,
                // a], a is prepended first, then b, then c, leaving c at position 0.
                ListIterator<Tweet> i = tweets.listIterator(tweets.size());
                while (i.hasPrevious()) {
                    Tweet tweet = i.previous();
                    if ((tweet != null) && tweet.hasId()) {
                        // Skips the tweet whose id equals the requested sinceId so the tweet
                        // already on top is not added twice; with a null paging nothing is
                        // prepended.
                        if ((requestedPaging != null)
                                && (tweet.getId() != requestedPaging.getSinceId())) {
                            adapter.prepend(tweet);
                        }
                    }
                }
            } else {
                // Older pages are appended in the order received, with no id or null checks.
                for (Tweet tweet : tweets) {
                    adapter.append(tweet);
                }
            }
        }
        // Keeps existing cache entries and adds only new keys.
        if (fetchedThumbnails != null) {
            for (Map.Entry<String, String> entry: fetchedThumbnails.entrySet()) {
                if (cache.get(entry.getKey()) == null) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Clearing loading last reopens loading to the scroll listener, swipe refresh and the menu
        // item.
        currentTask = null;
        hideProgress();
        loading = false;
    }

    @Override
    public final void showError(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter19165_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item's group id is used as the adapter position of the tweet the menu belongs to; for
     * share a negative group id is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean retVal = false;

        int groupId = item.getGroupId();

        switch (item.getItemId()) {
            case R.id.share:
                if (groupId < 0) {
                    retVal = super.onContextItemSelected(item);
                } else {
                    intent = createShareIntent(groupId);
                    if (intent != null) {
                        // A missing share target is ignored and the item still counts as handled.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    retVal = true;
                }
                break;

            case R.id.follow_user:
                adapter.followUser(this, item.getGroupId(), 1);
                retVal = true;
                break;
            default:
                retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter19165_activity_title);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView its size does not depend on adapter content, so item changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources res = getApplicationContext().getResources();

        if (res != null) {
            // Of the three values read here, only screenName is passed to the loader, as the
            // argument of execute.
            screenName = res.getString(R.string.Twitter19165_screen_name);
            listName = res.getString(R.string.Twitter19165_list_name);
            searchString = res.getString(R.string.Twitter19165_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                // Load older tweets once the end of the list is reached
                if (!loading) {
                    // True once the last laid-out row reaches the end: 5 visible rows starting at
                    // position 15 of 20 gives 20 >= 20. On an empty list the first position is -1,
                    // so 0 + -1 >= 0 is false and scrolling starts no load.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                    {
                        loadMoreTweets();
                    }
                }
            }
         });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshTweets();
                }
            });
        }

        // First load: with an empty adapter createOlderPaging returns null, so this request
        // carries no paging.
        loadMoreTweets();

        // Ads stay hidden on this screen; onDelayedAdLoad repeats these steps so a later ad load
        // leaves them hidden too.
        findViewById(R.id.contentAdLayout);
        AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
        AdController.setAdsVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);

        // A load started in onCreate may still be running when the menu is built, so the refresh
        // item is expanded here to match it.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showProgress();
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
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                refreshTweets();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides both indicators and cancels any held task when the activity leaves the foreground.
        hideProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler view, which onCreate uses without a null check, and
        // may hold swipe_container.
        setContentView(R.layout.twitter_main);
    }

}
