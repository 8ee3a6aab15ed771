/*
 * Defines one wide-card feed screen by overriding hooks of RSSActivityBase with fixed answers.
 * These cover the feed URL and title resources, theme, grid span sizes, the rss_main layout and a
 * CardAdapter on the wide scrim card layout. Its own logic creates a static WideCardBindingUtils
 * when first asked and hooks the swipe-to-refresh view to refreshFeed. The base class then turns
 * the spinner on and off through onRefreshStart and onRefreshEnded. Items open
 * RSSClassicContentActivity with no extras added to the intent.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss68601 extends com.mivorio.dev485702.app442561.RSSActivityBase {


  /**
   * Package-private and mutable, so the value getItemAction hands back can change if other package
   * code assigns it. It starts as SHOW_RSS_CONTENT.
   */
  RSSActivityBase.ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;

  /**
   * The same flag goes to isMediaSupported and to the adapter, so the two cannot disagree.
   */
  private boolean mediaSupported = true;
  /**
   * Created on the first getItemBindingUtils call and kept in a static field. All instances of
   * this class reuse it, while Rss65251 keeps its own.
   */
  private static WideCardBindingUtils itemBindingUtils;

  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Rss68601_rss_feed_url);
  }

  @Override
  protected final String getActivityType() {
    return "RSS";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Rss68601_activity_title);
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
    // Items no longer in the feed are removed here; the other wide card screen keeps them.
    return true;
  }

  @Override
  protected final boolean isSuppressAds() {
    return true;
  }

  @Override
  protected final int getThemeResourceId() {
    return R.style.ActivityTheme_Rss68601;
  }

  @Override
  protected final Intent getUpIntent() {
    // Builds the up intent for this class through ThemeResolver.
    return ThemeResolver.createIntent(this, Rss68601.class);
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
   * A single static checker. isParentReachable queries it with this activity and "material".
   */
  private final static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }


  /**
   * Left null when swipe_container is absent from the layout, so both refresh callbacks test it
   * first.
   */
  private SwipeRefreshLayout swipeRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss68601_activity_title);
    // Runs after super.onCreate, since before a content view exists findViewById finds nothing.
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // Pulling down triggers a feed reload in the base class, called with true.
          refreshFeed(true);
        }
      });
    }
  }

  @Override
  protected final void onRefreshEnded() {
    // Without this call the SwipeRefreshLayout spinner would keep running after the refresh ends.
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
    // Landscape permits five spans, portrait four.
    return 5;
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // Wide scrim card layout, true as the fifth argument and the wide default drawable. Media
    // support comes from mediaSupported, matching isMediaSupported.
    return new CardAdapter(this, this, this, R.layout.card_wide_scrim_title_date_desc_auto_01, true, mediaSupported, R.drawable.rss_feed_default_wide, "16:9");
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // True here, while the icon-row list screen answers false.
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
    // Items are inflated before super runs, so the base class sees them. Android displays the menu
    // only when the value returned from super is true.
    inflater.inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves nothing extra, because onCreate looks up the swipe view again.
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
