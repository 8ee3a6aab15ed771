/*
 * Sets up one feed-list screen as a subclass of RSSActivityBase, drawn with wide cards. Each
 * override answers one base-class hook with a constant or a resource: feed URL, title, theme, grid
 * spans, content layout and adapter. The code it runs itself creates a WideCardBindingUtils on
 * first use and connects the swipe-to-refresh view to refreshFeed. The base class then uses
 * onRefreshStart and onRefreshEnded to drive the spinner. Items are handed to
 * RSSClassicContentActivity, and the item intent gets no extras.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss65251 extends com.mivorio.dev485702.app442561.RSSActivityBase {


  /**
   * Not final and package-visible, so getItemAction reports its current value, which starts as
   * SHOW_RSS_CONTENT.
   */
  RSSActivityBase.ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;

  /**
   * Read by isMediaSupported and passed to CardAdapter, so a single edit changes both.
   */
  private boolean mediaSupported = true;
  /**
   * Static and built lazily. Every instance of this class shares one helper, separate from the one
   * that Rss68601 holds in its own field.
   */
  private static WideCardBindingUtils itemBindingUtils;

  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Rss65251_rss_feed_url);
  }

  @Override
  protected final String getActivityType() {
    return "RSS";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Rss65251_activity_title);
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
      itemBindingUtils = new WideCardBindingUtils();
    }
    return itemBindingUtils;
  }

  @Override
  protected final boolean isSuppressAdmob() {
    return true;
  }

  @Override
  protected final boolean shouldRemoveMissingItems() {
    // Items no longer in the feed are kept on this screen; the other wide card screen removes them.
    return false;
  }

  @Override
  protected final boolean isSuppressAds() {
    return true;
  }

  @Override
  protected final int getThemeResourceId() {
    return R.style.ActivityTheme_Rss65251;
  }

  @Override
  protected final Intent getUpIntent() {
    // ThemeResolver builds the up intent pointing back at this class.
    return ThemeResolver.createIntent(this, Rss65251.class);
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
   * Shared by all instances. isParentReachable passes this activity and the key "material".
   */
  private final static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }


  /**
   * Null if the inflated layout lacks swipe_container, which the refresh callbacks guard against.
   */
  private SwipeRefreshLayout swipeRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss65251_activity_title);
    // Placed after super.onCreate because findViewById returns null before any content view is
    // set.
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // A pull gesture asks the base class to reload the feed, with the argument true.
          refreshFeed(true);
        }
      });
    }
  }

  @Override
  protected final void onRefreshEnded() {
    // Needed because SwipeRefreshLayout keeps animating until setRefreshing(false) is called.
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
    // Five spans in landscape against four in portrait.
    return 5;
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // Uses the wide scrim card layout with true as the fifth argument, and the wide default image.
    // mediaSupported keeps the adapter consistent with isMediaSupported.
    return new CardAdapter(this, this, this, R.layout.card_wide_scrim_title_date_desc_auto_01, true, mediaSupported, R.drawable.rss_feed_default_wide, "16:9");
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // Returns true here, while the icon-row list screen returns false.
    return true;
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
    // The menu is inflated first so that super sees its items. The return value from super decides
    // whether Android shows the menu.
    inflater.inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // No state of its own is stored, because swipeRefresh is looked up again in onCreate.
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
