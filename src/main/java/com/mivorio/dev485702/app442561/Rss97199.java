/*
 * Sets up an RSS list screen through RSSActivityBase overrides: wide cards in a grid, a fixed
 * theme, suppressed ads, and a feed URL and title read from string resources. onCreate finds the
 * SwipeRefreshLayout and routes pull-to-refresh to refreshFeed(true), and onRefreshStart and
 * onRefreshEnded set and clear the spinner on that same view. Taps open RSSClassicContentActivity,
 * and a lazily created static WideCardBindingUtils binds rows for every instance.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * Same wide-card RSS setup as the other RSS screen; the only differences are its resource names
 * and that it keeps items no longer in the feed.
 */
public class Rss97199 extends RSSActivityBase {
    /**
     * Never reassigned in this class, so isMediaSupported always reports true.
     */
    private boolean mediaSupported = true;
    // Item tap action type
    RSSActivityBase.ItemAction itemAction = RSSActivityBase.ItemAction.SHOW_RSS_CONTENT;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so all instances of this screen share a single checker.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    // Grid parameters
    @Override
    protected int getLayoutMinSpans() {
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
        // Keeping missing items is the only setting that differs from the matching wide-card screen.
        return false;
    }

    /**
     * Looks up the string array resource again on each call.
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

    @Override
    protected final Intent getUpIntent() {
        // The Up intent names this class itself and is built through ThemeResolver.createIntent.
        return ThemeResolver.createIntent(this, Rss97199.class);
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss97199;
    }

    // RSS
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss97199_rss_feed_url);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss97199_activity_title);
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
        // Like isMediaSupported, this passes the mediaSupported field, so changing the field updates
        // both places together.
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
        // Skipped when swipe_container was not found or onCreate has not assigned the field yet.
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
     * Created once on first request and kept in a static field, so every instance reuses the same
     * binding helper.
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

        setToolbarTitle(R.string.Rss97199_activity_title);

        // Works only after super.onCreate has applied rss_main through setContentView(); a missing
        // view leaves the field null and the null check keeps the listener from being set.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {@Override public final void onRefresh() {refreshFeed(true);}});
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated ahead of super, so any base-class items follow these and the base result is
        // returned.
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
        // Asks the static checker with this screen and "material", returning its answer as is.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.rss_main); }
}
