/*
 * Shows a Twitter timeline for a configured screen name in a RecyclerView, loading newer tweets by
 * swipe or menu refresh and older ones when scrolling reaches the end. refresh and loadOlder build
 * since-id or max-id paging from the adapter's first or last tweet and start a TimelineLoader.
 * Results return through the TweetListener callbacks (onTweetsLoaded, onRateLimited, showError).
 * The isLoading flag allows one load at a time. A thumbnail cache is handed to each loader and
 * fills up from fetched results. A retry time is kept in shared preferences.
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

public class Twitter19166
  extends MivorioActivity
  implements TweetLoaderTask.TweetListener
{
  private static String screenName = "";
  private static String listName = "";
  private static String searchString = "";
  /**
   * Static, so every instance of this activity uses the same checker.
   */
  private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  protected TweetAdapter adapter;
  private MenuItem refreshItem;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * -1 means the theme index has not been resolved yet; onCreate resolves it only in that case.
   */
  int activityIndex = -1;
  /**
   * Initial capacity 20. The same map goes to every TimelineLoader, and onTweetsLoaded adds new
   * thumbnail entries to it.
   */
  private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);
  private final int startOffset = 0;
  private String consumerKey = "YOUR_CONSUMER_KEY";
  private String consumerSecret = "YOUR_CONSUMER_SECRET";
  private String accessToken = "";
  private String accessSecret = "";
  private Toast toast = null;
  private boolean isEnabled = false;
  private boolean isPaused = false;
  boolean isLoading = false;
  /**
   * hideRefreshing cancels this task and clears it, and onTweetsLoaded clears it too.
   */
  private TweetLoaderTask currentTask = null;
  
  /**
   * The position is the context menu group id, read as an adapter index. Returns null for a
   * negative position, an empty adapter, an index past the end, or a tweet with null or empty
   * text.
   */
  private Intent createShareIntent(int position)
  {
    if (position < 0) {
      return null;
    }
    if (adapter != null)
    {
      if (adapter.getItemCount() == 0) {
        return null;
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      Tweet tweet = null;
      try
      {
        tweet = adapter.getItem(position);
      }
      catch (IndexOutOfBoundsException e) {}
      if (tweet != null)
      {
        String text = tweet.getText();
        if ((text != null) && (!text.equals("")))
        {
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", text);
          // Wrapping the intent in a chooser lets the user pick the app that receives the tweet
          // text.
          return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
      }
    }
    return null;
  }
  
  private void loadTweets(Paging paging, boolean insertAtTop)
  {
    // The static screenName is the only argument passed to the task. The other settings go to the
    // constructor.
    new TimelineLoader(cache, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, insertAtTop).execute(new String[] { screenName });
  }
  
  /**
   * Both indicators are updated because the swipe layout may be missing and the menu item may not
   * exist yet.
   */
  private void showRefreshing()
  {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(true);
    }
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  private void hideRefreshing()
  {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cancelling here means onPause also stops any task being tracked.
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
  }
  
  /**
   * Returns null when the adapter is empty or the last tweet has no id, and that null is passed to
   * the loader as is. If the last tweet's id is 1000, max id becomes 999, so the request starts
   * below the tweet already shown.
   */
  private Paging getOlderPaging()
  {
    Paging paging = null;
    if (adapter != null)
    {
      int index = adapter.getItemCount() - 1;
      if (index >= 0) {
        try
        {
          if (index < adapter.getItemCount())
          {
            Tweet tweet = adapter.getItem(index);
            if ((tweet != null) && (tweet.hasId()))
            {
              paging = new Paging();
              paging.setMaxId(tweet.getId() - 1L);
            }
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          e.printStackTrace();
        }
      }
    }
    return paging;
  }
  
  /**
   * Unlike getOlderPaging, this always returns a Paging. It only gets a since id when the top
   * tweet exists and has one.
   */
  private Paging getNewerPaging()
  {
    Paging paging = new Paging();
    if (adapter != null) {
      try
      {
        if (adapter.getItemCount() > 0)
        {
          Tweet tweet = adapter.getItem(0);
          if ((tweet != null) && (tweet.hasId())) {
            paging.setSinceId(tweet.getId());
          }
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        e.printStackTrace();
      }
    }
    return paging;
  }
  
  /**
   * isLoading allows one load at a time; it is cleared only in onTweetsLoaded and
   * onRateLimited.
   */
  final void refresh()
  {
    if (!isLoading)
    {
      isLoading = true;
      showRefreshing();
      loadTweets(getNewerPaging(), true);
    }
  }
  
  final void loadOlder()
  {
    if (!isLoading)
    {
      isLoading = true;
      showRefreshing();
      loadTweets(getOlderPaging(), false);
    }
  }
  
  @Override
  public final String getRetryTime()
  {
    // The empty string is returned when no retry time has been stored.
    String retryTime = "";
    SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
    if (prefs != null) {
      retryTime = prefs.getString("RETRY_TIME", retryTime);
    }
    return retryTime;
  }
  
  @Override
  public final void setRetryTime(String retryTime)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    // A null retry time is ignored and leaves any stored value in place.
    if (retryTime != null)
    {
      prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
      if (prefs != null)
      {
        editor = prefs.edit();
        if (editor != null)
        {
          editor.putString("RETRY_TIME", retryTime);
          // commit writes synchronously, so getRetryTime sees the new value straight away.
          editor.commit();
        }
      }
    }
  }
  
  @Override
  public final void onRateLimited(Date retryTime)
  {
    String message;
    // If the retry time is 150000 ms ahead, diff / 60000 gives 2 minutes. A 30000 ms or negative
    // diff gives 0 or less, which is shown as 1. Only a diff of exactly 0 uses the clock-time
    // message.
    long diff = retryTime.getTime() - System.currentTimeMillis();
    if (diff != 0L)
    {
      long minutes = diff / 60000L;
      message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes <= 0L ? 1L : minutes);
    }
    else
    {
      SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
      formatter.setTimeZone(TimeZone.getDefault());
      message = getString(R.string.twitter_rate_limit_exceeded_time, formatter.format(retryTime));
    }
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (toast != null) {
      toast.show();
    }
    hideRefreshing();
    // Clearing the flag here lets the next refresh or scroll start a new request.
    isLoading = false;
  }
  
  @Override
  public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> fetchedThumbnails, boolean insertAtTop, Paging requestedPaging)
  {
    if ((adapter != null) && (tweets != null)) {
      // If the loader returns [30, 20, 10], it prepends 10, then 20, then 30, so 30 ends up at the
      // top and the order is kept. A null requestedPaging means no tweet is prepended at all.
      if (insertAtTop)
      {
        // Newer tweets go to the top, oldest first, skipping the one already shown at the since id
        ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
        while (iterator.hasPrevious())
        {
          Tweet tweet = iterator.previous();
          if ((tweet != null) && (tweet.hasId()) && (requestedPaging != null) && (tweet.getId() != requestedPaging.getSinceId())) {
            adapter.prepend(tweet);
          }
        }
      }
      else
      {
        Iterator<Tweet> iterator = tweets.iterator();
        while (iterator.hasNext())
        {
          // Older tweets are appended in the order the loader returned them, nulls included.
          adapter.append(iterator.next());
        }
      }
    }
    if (fetchedThumbnails != null)
    {
      Iterator<Map.Entry<String, String>> iterator = fetchedThumbnails.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<String, String> entry = iterator.next();
        // Existing cache entries are never replaced. Only keys not already in the map are added.
        if (cache.get(entry.getKey()) == null) {
          cache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    // This runs even when adapter or tweets is null, so a load always ends here and the flag is
    // reset.
    currentTask = null;
    hideRefreshing();
    isLoading = false;
  }
  
  @Override
  public final void showError(String message)
  {
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (toast != null) {
      toast.show();
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Twitter19166_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Twitter";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int groupId = item.getGroupId();
    int itemId = item.getItemId();
    // The group id carries the adapter position of the tweet the context menu was opened for.
    if (itemId == R.id.follow_user)
    {
      adapter.followUser(this, groupId, 1);
      return true;
    }
    if (itemId != R.id.share) {
      return super.onContextItemSelected(item);
    }
    // A negative position has no tweet behind it, so the item is passed on to the superclass.
    if (groupId < 0) {
      return super.onContextItemSelected(item);
    }
    Intent shareIntent = createShareIntent(groupId);
    if (shareIntent != null) {
      try
      {
        startActivity(shareIntent);
      }
      catch (ActivityNotFoundException e) {}
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Twitter19166_activity_title);
    swipeRefresh = ((SwipeRefreshLayout)findViewById(R.id.swipe_container));
    // The theme index is resolved once; if the field is already set, it is kept.
    if (activityIndex == -1) {
      activityIndex = ThemeResolver.resolve(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    Resources resources = getApplicationContext().getResources();
    if (resources != null)
    {
      // These fields are static, so each new instance overwrites the values for all instances.
      screenName = resources.getString(R.string.Twitter19166_screen_name);
      listName = resources.getString(R.string.Twitter19166_list_name);
      searchString = resources.getString(R.string.Twitter19166_search_string);
    }
    adapter = new TweetAdapter(this, new ArrayList<>());
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
      {
        super.onScrolled(recyclerView, dx, dy);
        int childCount = layoutManager.getChildCount();
        if (!isLoading)
        {
          int itemCount = layoutManager.getItemCount();
          int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
          // With 20 items, first visible position 15 and 5 children, 15 + 5 >= 20 triggers
          // loadOlder. If isLoading is set, the check is skipped entirely.
          if (firstVisiblePosition + childCount >= itemCount) {
            Twitter19166.this.loadOlder();
          }
        }
      }
    });
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
        @Override
        public final void onRefresh()
        {
          Twitter19166.this.refresh();
        }
      });
    }
    // Starts the first load. The adapter is still empty here, so the paging passed on is null.
    loadOlder();
    findViewById(R.id.contentAdLayout);
    AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
    AdController.setAdsVisible(false);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // The menu can be created after a load has started, so the refresh item is expanded to match
    // the current state.
    if (isLoading) {
      showRefreshing();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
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
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    // Does nothing while a load is running, because refresh checks isLoading.
    refresh();
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Stops the indicators and cancels any tracked task. isLoading is left as it is.
    hideRefreshing();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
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
  protected void setContentView()
  {
    // onCreate reads recycler from this layout without a null check, but it checks swipe_container
    // for null.
    setContentView(R.layout.twitter_main);
  }
}
