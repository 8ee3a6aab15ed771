/*
 * Configures one RSS list screen on top of RSSActivityBase by overriding its hooks with fixed
 * values. These cover grid spans and decoration, a fixed theme, the feed URL and title from string
 * resources, suppressed ads, and removal of items missing from the feed. onCreate routes
 * pull-to-refresh to refreshFeed(true), and the onRefreshStart and onRefreshEnded hooks set and
 * clear the spinner on that same SwipeRefreshLayout. Tapped items open RSSClassicContentActivity,
 * and rows are bound through one WideCardBindingUtils shared by every instance.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss96820 extends RSSActivityBase {
    /**
     * Nothing in this class reassigns it after initialization, so isMediaSupported always reports
     * true.
     */
    private boolean mediaSupported = true;
    // Item tap action type
    RSSActivityBase.ItemAction itemAction = RSSActivityBase.ItemAction.SHOW_RSS_CONTENT;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so one checker is created with the class and shared by every instance of this
     * screen; isParentReachable is its only user here.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    // Grid parameters
    @Override
    protected int getLayoutMinSpans() {
        // The minimum and the portrait maximum are both 4, while the landscape maximum allows 5.
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected final void configureItemIntent(Intent intent) {
    }

    @Override
    protected final boolean isSuppressAdmob() {
        return true;
    }

    @Override
    protected final boolean isSuppressAds() {
        return true;
    }

    @Override
    protected final boolean shouldRemoveMissingItems() {
        return true;
    }

    /**
     * Reads the string array resource on every call; nothing is cached here.
     */
    @Override
    public String [] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final boolean hasFixedTheme() {
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "RSS";
    }

    /**
     * Up navigation targets this same class, with the intent built by ThemeResolver.createIntent
     * rather than a plain Intent constructor.
     */
    @Override
    protected final Intent getUpIntent() {
        return ThemeResolver.createIntent(this, Rss96820.class);
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss96820;
    }

    // RSS
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss96820_rss_feed_url);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss96820_activity_title);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }

    @Override
    protected final RSSActivityBase.ItemAction getItemAction() {
        return itemAction;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter's showTitles argument is the same field that isMediaSupported returns, so the two
        // cannot disagree; the card uses a wide layout with a 16:9 image and falls back to the
        // default wide drawable.
        return new CardAdapter(
                this,
                this,
                this,
                R.layout.card_wide_scrim_title_date_desc_auto_01,
                true,
                mediaSupported,
                R.drawable.rss_feed_default_wide,
                "16:9");
    }

    @Override
    protected final void onRefreshEnded() // Hide progress indicator
    {
        // The null check covers a layout without swipe_container and any call arriving before
        // onCreate assigns the field; in both cases the spinner change is simply skipped.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected final void onRefreshStart() // Show progress indicator
    {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected final Class<?> getFeedActivityClass() { return RSSClassicContentActivity.class; }

    /**
     * Static and created on the first getItemBindingUtils call, so all instances of this screen
     * reuse one WideCardBindingUtils.
     */
    private static WideCardBindingUtils itemBindingUtils = null;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) itemBindingUtils = new WideCardBindingUtils();
        return itemBindingUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss96820_activity_title);

        // findViewById only finds the view once a content view is set, and this method sets none
        // itself, so it relies on super.onCreate having applied the layout from setContentView().
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            // A pull-to-refresh calls refreshFeed with true, and the spinner is cleared through
            // onRefreshEnded.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {@Override public final void onRefresh() {refreshFeed(true);}});
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before calling super, so any items the base class adds come after these; the
        // base class's return value is passed through.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
    protected boolean isParentReachable() {
        // Passes this screen and the literal "material" to the shared static checker and returns
        // its answer unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.rss_main); }
}
