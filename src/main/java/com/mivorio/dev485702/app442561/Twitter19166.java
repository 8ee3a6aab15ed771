package com.mivorio.dev485702.app442561;

import android.content.ActivityNotFoundException;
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
  /**
   * Static, so shared by every instance; onCreate reloads them from resources.
   */
  private static String screenName = "";
  private static String listName = "";
  private static String searchString = "";
  private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  protected TweetAdapter adapter;
  private MenuItem refreshItem;
  private SwipeRefreshLayout swipeRefresh;
  int styleId = -1;
  private final ConcurrentHashMap<String, String> pageTokens = new ConcurrentHashMap<>(20);
  private final int startOffset = 0;
  private String consumerKey = "YOUR_CONSUMER_KEY";
  private String consumerSecret = "YOUR_CONSUMER_SECRET";
  private String accessToken = "";
  private String accessSecret = "";
  private Toast toast = null;
  private boolean isEnabled = false;
  private boolean isPaused = false;
  boolean isLoading = false;
  private TweetLoaderTask currentTask = null;
  
  /**
   * Builds a chooser for sharing one tweet's text. Returns null for a negative position, an empty
   * adapter, a position past the end, or a tweet whose text is null or empty.
   */
  private Intent createShareIntent(int paramInt)
  {
    if (paramInt < 0) {
      return null;
    }
    if (adapter != null)
    {
      if (adapter.getItemCount() == 0) {
        return null;
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      Tweet localTweet = null;
      try
      {
        localTweet = adapter.getItem(paramInt);
      }
      catch (IndexOutOfBoundsException e) {}
      if (localTweet != null)
      {
        String str = localTweet.getText();
        if ((str != null) && (!str.equals("")))
        {
          localIntent.setType("text/plain");
          localIntent.putExtra("android.intent.extra.TEXT", str);
          return Intent.createChooser(localIntent, getString(com.mivorio.dev485702.app442561.R.string.share_using));
        }
      }
    }
    return null;
  }
  
  private void loadTweets(Paging paramPaging, boolean paramBoolean)
  {
    new TimelineLoader(pageTokens, this, consumerKey, consumerSecret, accessToken, accessSecret, paramPaging, paramBoolean).execute(new String[] { screenName });
  }
  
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
    // Cancelling here means any path that hides the indicator also stops a running task.
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
  }
  
  /**
   * Paging for the next page below the bottom of the list. Returns null when the list is empty or
   * the last tweet has no id, so the first load has no upper bound.
   */
  private Paging getOlderPaging()
  {
    Paging localPaging = null;
    if (adapter != null)
    {
      int i = adapter.getItemCount() - 1;
      if (i >= 0) {
        try
        {
          if (i < adapter.getItemCount())
          {
            Tweet localTweet = adapter.getItem(i);
            if ((localTweet != null) && (localTweet.hasId()))
            {
              localPaging = new Paging();
              // Subtract one so the last tweet shown is not fetched again: with a bottom id of
              // 1000 the request asks for ids up to 999.
              localPaging.setMaxId(localTweet.getId() - 1L);
            }
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          e.printStackTrace();
        }
      }
    }
    return localPaging;
  }
  
  /**
   * Paging for tweets above the top of the list. Never null; with an empty list or a top tweet
   * without an id it carries no since id.
   */
  private Paging getNewerPaging()
  {
    Paging localPaging = new Paging();
    if (adapter != null) {
      try
      {
        if (adapter.getItemCount() > 0)
        {
          Tweet localTweet = adapter.getItem(0);
          if ((localTweet != null) && (localTweet.hasId())) {
            localPaging.setSinceId(localTweet.getId());
          }
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        e.printStackTrace();
      }
    }
    return localPaging;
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
  
  /**
   * Retry time is kept in shared preferences so it outlives this activity; an empty string means
   * none is stored.
   */
  @Override
  public final String getRetryTime()
  {
    Object localObject1 = "";
    SharedPreferences localSharedPreferences = getSharedPreferences("TWITTER_PREFS", 0);
    if (localSharedPreferences != null) {
      localObject1 = localSharedPreferences.getString("RETRY_TIME", (String)localObject1);
    }
    return (String)localObject1;
  }
  
  @Override
  public final void setRetryTime(String paramString)
  {
    SharedPreferences localSharedPreferences;
    SharedPreferences.Editor localEditor;
    // A null value is ignored and leaves any stored time in place.
    if (paramString != null)
    {
      localSharedPreferences = getSharedPreferences("TWITTER_PREFS", 0);
      if (localSharedPreferences != null)
      {
        localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putString("RETRY_TIME", paramString);
          // commit writes synchronously, so the value is stored before this method returns.
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Tells the user how long to wait, then ends the loading state so a later refresh or scroll can
   * try again.
   */
  @Override
  public final void onRateLimited(Date paramDate)
  {
    String str;
    long l1 = paramDate.getTime() - System.currentTimeMillis();
    if (l1 != 0L)
    {
      // Whole minutes, rounded down and never below one: 90 seconds shows 1 minute, and so do 30
      // seconds or a time already past.
      long l2 = l1 / 60000L;
      long l3 = l2 <= 0L ? 1L : l2;
      str = getString(com.mivorio.dev485702.app442561.R.string.twitter_rate_limit_exceeded_minutes, new Object[] { Long.valueOf(l3) });
    }
    else
    {
      // Only a difference of exactly zero reaches this branch, which shows the reset time as a
      // clock time instead.
      SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("hh:mm:ss aa");
      localSimpleDateFormat.setTimeZone(TimeZone.getDefault());
      str = getString(com.mivorio.dev485702.app442561.R.string.twitter_rate_limit_exceeded_time, new Object[] { localSimpleDateFormat.format(paramDate) });
    }
    Toast localToast = Toast.makeText(this, str, 1);
    if (localToast != null) {
      localToast.show();
    }
    hideRefreshing();
    isLoading = false;
  }
  
  @Override
  public final void onTweetsLoaded(List<Tweet> paramList, HashMap<String, String> paramHashMap, boolean paramBoolean, Paging paramPaging)
  {
    if ((adapter != null) && (paramList != null)) {
      if (paramBoolean)
      {
        // Newer tweets go to the top, oldest first, skipping the one already shown at the since id
        ListIterator<Tweet> localIterator2 = paramList.listIterator(paramList.size());
        while (localIterator2.hasPrevious())
        {
          Tweet localTweet2 = localIterator2.previous();
          // With a null paging no newer tweet is inserted.
          if ((localTweet2 != null) && (localTweet2.hasId()) && (paramPaging != null) && (localTweet2.getId() != paramPaging.getSinceId())) {
            adapter.prepend(localTweet2);
          }
        }
      }
      else
      {
        // Older tweets are appended in the order delivered, below those already shown.
        Iterator<Tweet> localIterator1 = paramList.iterator();
        while (localIterator1.hasNext())
        {
          Tweet localTweet1 = localIterator1.next();
          adapter.append(localTweet1);
        }
      }
    }
    if (paramHashMap != null)
    {
      Iterator<Map.Entry<String, String>> localIterator = paramHashMap.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry<String, String> localEntry = localIterator.next();
        // A key already present keeps its first value; later loads do not overwrite it.
        if (pageTokens.get(localEntry.getKey()) == null) {
          pageTokens.put(localEntry.getKey(), localEntry.getValue());
        }
      }
    }
    // Cleared before hideRefreshing so the finished task is not cancelled there.
    currentTask = null;
    hideRefreshing();
    isLoading = false;
  }
  
  @Override
  public final void showError(String paramString)
  {
    Toast localToast = Toast.makeText(this, paramString, 1);
    if (localToast != null) {
      localToast.show();
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.mivorio.dev485702.app442561.R.string.Twitter19166_activity_title);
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
    return getResources().getStringArray(com.mivorio.dev485702.app442561.R.array.activity_000_classes);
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getGroupId();
    int itemId = paramMenuItem.getItemId();
    if (itemId == com.mivorio.dev485702.app442561.R.id.follow_user)
    {
      adapter.followUser(this, i, 1);
      return true;
    }
    if (itemId != com.mivorio.dev485702.app442561.R.id.share) {
      return super.onContextItemSelected(paramMenuItem);
    }
    if (i < 0) {
      return super.onContextItemSelected(paramMenuItem);
    }
    Intent localIntent = createShareIntent(i);
    if (localIntent != null) {
      try
      {
        startActivity(localIntent);
      }
      catch (ActivityNotFoundException localActivityNotFoundException) {}
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(com.mivorio.dev485702.app442561.R.string.Twitter19166_activity_title);
    swipeRefresh = ((SwipeRefreshLayout)findViewById(com.mivorio.dev485702.app442561.R.id.swipe_container));
    if (styleId == -1) {
      styleId = ThemeResolver.resolve(this);
    }
    recyclerView = ((RecyclerView)findViewById(com.mivorio.dev485702.app442561.R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    Resources localResources = getApplicationContext().getResources();
    if (localResources != null)
    {
      screenName = localResources.getString(com.mivorio.dev485702.app442561.R.string.Twitter19166_screen_name);
      listName = localResources.getString(com.mivorio.dev485702.app442561.R.string.Twitter19166_list_name);
      searchString = localResources.getString(com.mivorio.dev485702.app442561.R.string.Twitter19166_search_string);
    }
    // The adapter must be set before the first loadOlder below, which reads it to build the
    // paging.
    adapter = new TweetAdapter(this, new ArrayList<>());
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public final void onScrolled(RecyclerView paramAnonymousRecyclerView, int paramAnonymousInt1, int paramAnonymousInt2)
      {
        super.onScrolled(paramAnonymousRecyclerView, paramAnonymousInt1, paramAnonymousInt2);
        // Loads the next older page once the last item is visible: with the first visible at 5, 3
        // children shown and 8 items, 5 + 3 >= 8 triggers a load.
        int i = layoutManager.getChildCount();
        if (!isLoading)
        {
          int j = layoutManager.getItemCount();
          int k = layoutManager.findFirstVisibleItemPosition();
          if (k + i >= j) {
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
    // First load; the list is empty so the paging has no bound and the newest page is fetched.
    loadOlder();
    findViewById(com.mivorio.dev485702.app442561.R.id.contentAdLayout);
    AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
    AdController.setAdsVisible(false);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(com.mivorio.dev485702.app442561.R.menu.twitter_list_options_menu, paramMenu);
    // The menu may be created after the first load has started, so the refresh indicator is shown
    // again here.
    refreshItem = paramMenu.findItem(com.mivorio.dev485702.app442561.R.id.refresh);
    if (isLoading) {
      showRefreshing();
    }
    return super.onCreateOptionsMenu(paramMenu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(com.mivorio.dev485702.app442561.R.id.contentAdLayout);
    AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
    AdController.setAdsVisible(false);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() != com.mivorio.dev485702.app442561.R.id.refresh) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    refresh();
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Also cancels any task still held in currentTask.
    hideRefreshing();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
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
    setContentView(com.mivorio.dev485702.app442561.R.layout.twitter_main);
  }
}
