/*
 * Configures one RSS feed list screen by overriding RSSActivityBase hooks with fixed values: a
 * feed URL and title from string resources, its own theme, a wide card adapter, grid span limits
 * and no ads. onCreate calls the superclass first, then sets the toolbar title, looks up the swipe
 * container and sends a pull gesture to refreshFeed(true). The swipeRefresh field links onCreate
 * with the refresh start and end callbacks, which turn the spinner on and off.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss73371 extends RSSActivityBase {
    /**
     * Assigned only in onCreate, after super.onCreate returns, and left null if the layout has no
     * swipe_container, so both refresh callbacks check it first.
     */
    private SwipeRefreshLayout swipeRefresh;

    ItemAction itemAction;

    /**
     * Read by both isMediaSupported and createAdapter; nothing here changes it, so it stays true
     * for the life of the activity.
     */
    private boolean mediaSupported = true;

    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Static and created lazily by getItemBindingUtils, so every instance of this activity shares
     * one WideCardBindingUtils once it exists.
     */
    private static WideCardBindingUtils itemBindings = null;

    @Override
    protected final void configureItemIntent(Intent intent) {}

    public Rss73371() {
        super();
        this.itemAction = ItemAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected final String getFeedUrl() {
        // Resolved from resources on each call, so it needs the activity's Context and cannot be
        // called from the constructor.
        return this.getString(R.string.Rss73371_rss_feed_url);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected final boolean shouldRemoveMissingItems() {
        return false;
    }

    @Override
    protected final boolean isMediaSupported() { return mediaSupported; }

    @Override
    protected final ItemAction getItemAction() { return itemAction; }

    @Override
    protected final String getActivityType() {
        return "RSS";
    }

    @Override
    protected final Class<?> getFeedActivityClass() { return RSSClassicContentActivity.class; }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss73371;
    }

    //  Layout related config override methods

    @Override protected int getLayoutColumns() { return 4; }
    @Override protected int getLayoutStyle() { return 0; }
    @Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
    @Override protected float getLayoutMinSpanSize() { return 180; }
    @Override protected float getLayoutMaxSpanSize() { return 0; }

    @Override protected int getLayoutMinSpans() { return 4; }
    @Override protected int getLayoutMaxSpansPortrait() { return 4; }
    @Override protected int getLayoutMaxSpansLandscape() {return 5; }


    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the static checker and returns its
        // answer unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final Intent getUpIntent() { return ThemeResolver.createIntent(this, Rss73371.class); }

    @Override
    protected final boolean isSuppressAdmob() { return true; }

    @Override
    protected final boolean isSuppressAds() { return true; }

    @Override
    protected final boolean hasFixedTheme() { return true; }

    @Override
    protected final void onRefreshEnded() {
        // Covers a refresh ending before onCreate has found the view, or a layout without
        // swipe_container.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void onRefreshStart() {
        // Without this guard, a missing swipe_container would throw a NullPointerException here.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
    }


    //  Layout inflator and binder override methods
    @Override
    protected void setContentView()
    {
        // rss_main is the layout expected to hold the swipe_container that onCreate looks up.
        setContentView(R.layout.rss_main);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call creates the shared instance; later calls, from any instance, return that
        // same object.
        if (itemBindings == null)
            itemBindings = new WideCardBindingUtils();
        return itemBindings;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // mediaSupported is passed here as well as from isMediaSupported, so both read the
        // same field. The card uses a 16:9 default image.
        return new CardAdapter (this, this,this,
                R.layout.card_wide_scrim_title_date_desc_auto_01,
                true, mediaSupported,
                R.drawable.rss_feed_default_wide,
                "16:9"
        );
    }



    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Rss73371_activity_title);
    }


    //  Activity event override methods
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Rss73371_activity_title);

        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // findViewById returns null when the content view has no swipe_container; pull to refresh
        // is then simply not wired.
        if (this.swipeRefresh != null)
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // Nothing in this listener stops the spinner the gesture starts; onRefreshEnded is
                // the only place here that calls setRefreshing(false).
                @Override public final void onRefresh() { refreshFeed(true); }
            });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The items are inflated before super runs, so the superclass sees them, and its return
        // value decides whether the menu is shown.
        inflater.inflate(R.menu.rss_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

    }
}
