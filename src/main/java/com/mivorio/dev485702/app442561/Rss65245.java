/*
 * Configures one feed-list screen on top of RSSActivityBase. Nearly every override returns a fixed
 * value or a resource, such as the feed URL, title, theme, content layout, grid sizes and card
 * adapter. The screen's behaviour comes from how the base class uses these answers. The code it
 * runs itself creates a shared binding helper on first use and wires a pull-to-refresh gesture to
 * refreshFeed, with onRefreshStart and onRefreshEnded turning the spinner on and off. The item
 * screen it names is RSSClassicContentActivity, and configureItemIntent adds nothing to the
 * intent.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss65245 extends com.mivorio.dev485702.app442561.RSSActivityBase {


  /**
   * Package-private and not final, so getItemAction returns whatever this holds at the time,
   * SHOW_RSS_CONTENT unless other code in the package reassigns it.
   */
  RSSActivityBase.ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;

  /**
   * This one flag feeds both isMediaSupported and the adapter built in createAdapter, so changing
   * it keeps the two in step.
   */
  private boolean mediaSupported = true;
  /**
   * Static, so it is created on the first getItemBindingUtils call and then shared by every
   * instance of this class.
   */
  private static ListItemBindingUtils itemBindingUtils;

  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Rss65245_rss_feed_url);
  }

  @Override
  protected final String getActivityType() {
    return "RSS";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Rss65245_activity_title);
  }

  @Override
  protected final ItemAction getItemAction() {
    return itemAction;
  }

  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
  public ItemBindingUtils getItemBindingUtils() {
    if (itemBindingUtils == null) {
      itemBindingUtils = new ListItemBindingUtils();
    }
    return itemBindingUtils;
  }

  @Override
  protected final boolean isSuppressAdmob() {
    return true;
  }

  @Override
  protected final boolean shouldRemoveMissingItems() {
    return true;
  }

  @Override
  protected final boolean isSuppressAds() {
    return true;
  }

  @Override
  protected final int getThemeResourceId() {
    return R.style.ActivityTheme_Rss65245;
  }

  @Override
  protected final Intent getUpIntent() {
    // The up intent targets this same class, built through ThemeResolver.
    return ThemeResolver.createIntent(this, Rss65245.class);
  }

  @Override
  protected final boolean isMediaSupported() {
    return mediaSupported;
  }

  @Override
  protected final boolean hasFixedTheme() {
    return false;
  }

  @Override
  protected final Class<?> getFeedActivityClass() {
    return RSSClassicContentActivity.class;
  }

  @Override
  protected final void configureItemIntent(Intent intent) {

  }

  /**
   * One checker shared by all instances. isParentReachable asks it about this activity with the
   * fixed key "material".
   */
  private final static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }


  /**
   * Stays null when the layout has no swipe_container view, and both refresh callbacks check for
   * that before using it.
   */
  private SwipeRefreshLayout swipeRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss65245_activity_title);
    // The lookup follows super.onCreate because findViewById finds nothing until a content view
    // exists.
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // A pull gesture reloads the feed through the base class, passing true.
          refreshFeed(true);
        }
      });
    }
  }

  @Override
  protected final void onRefreshEnded() {
    // SwipeRefreshLayout keeps spinning until told otherwise, so without this call the indicator
    // would stay on after a refresh.
    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
  }

  @Override
  protected final void onRefreshStart() {
    if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
  }

  @Override
  protected int getLayoutColumns() {
    return 4;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return 180f;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return 0;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    // Landscape allows five spans, one more than the four allowed in portrait.
    return 5;
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // Passes this activity for three constructor parameters and reuses mediaSupported, so the
    // adapter and isMediaSupported always agree.
    return new CardAdapter(this, this, this, R.layout.rss_list_icon_primary_title_desc_date_01, false, mediaSupported, R.drawable.ic_rss_feed_black_48dp, "16:9");
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected int getDecorationType() {
    return 1;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.rss_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The items are inflated before calling super, so the base class sees them. Android shows the
    // menu only when the returned value, taken from super, is true.
    inflater.inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Adds nothing of its own. swipeRefresh is looked up again in onCreate, and the other fields
    // are set when the object is built.
    super.onSaveInstanceState(savedInstanceState);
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
  protected float getDecorationSize() {
    return 4f;
  }

}
