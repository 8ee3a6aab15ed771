/*
 * Configures one feed screen by overriding hooks of RSSActivityBase. The feed URL and title come
 * from string resources, createAdapter builds a wide-card CardAdapter, and fixed values set grid
 * spans and decoration. Other overrides pick the theme, the up target and
 * RSSClassicContentActivity as the feed activity class. onCreate finds the swipe_container view
 * and makes a pull call refreshFeed(true), while onRefreshStart and onRefreshEnded turn its
 * spinner on and off. The binding helper and reachability checker are static, so every instance of
 * this class shares one of each.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss73386 extends RSSActivityBase {

    /**
     * Static, so a single checker serves every instance of this activity.
     */
    static private MivorioActivity.ReachabilityChecker materialChecker = new MivorioActivity.ReachabilityChecker();

    private static WideCardBindingUtils bindingUtils;

    protected boolean getHandleCustomWindowColor() {
        return true;
    }
    protected RecyclerView.Adapter createAdapter() {

        // The adapter reads mediaSupported when it is built, so that field must already hold its value
        // before the base class calls createAdapter.
        return new CardAdapter(
                this,
                this,
                this,
                R.layout.card_wide_scrim_title_date_desc_auto_01,
                true,
                mediaSupported,
                R.drawable.rss_feed_default_wide,
                "16:9"
        );
    }
    /**
     * Builds the helper on the first call and hands back that same object on later calls; being
     * static, all instances share it.
     */
    public ItemBindingUtils getItemBindingUtils() {
        if( bindingUtils == null ) {
            bindingUtils = new WideCardBindingUtils();
        }
        return bindingUtils;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    /**
     * Assigned in onCreate only after super.onCreate returns, and left null if the layout has no
     * swipe_container, so every use must check for null.
     */
    private SwipeRefreshLayout swipeRefresh;
    protected final String getActivityType() {
        return "RSS";
    }
    protected final String getActivityTitle() {
        return getString(R.string.Rss73386_activity_title);
    }
    protected final String getFeedUrl() {
        return getString(R.string.Rss73386_rss_feed_url);
    }
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }
    protected final boolean isSuppressAdmob() {
        return true;
    }
    protected final boolean isSuppressAds() {
        return true;
    }
    protected final boolean shouldRemoveMissingItems() {
        return false;
    }
    protected final Class<?> getFeedActivityClass() {
        return RSSClassicContentActivity.class;
    }
    /**
     * Returns the package-private itemAction field rather than a constant, so a change to that
     * field shows up here.
     */
    protected final ItemAction getItemAction() {
        return itemAction;
    }
    /**
     * Left empty, so this class adds no extras to item intents.
     */
    protected final void configureItemIntent(Intent intent) {
    }
    protected final Intent getUpIntent() {
        return ThemeResolver.createIntent(this, Rss73386.class);
    }
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss73386;
    }
    /**
     * Does nothing while swipeRefresh is null, so a refresh ending before onCreate has found the
     * view is ignored here.
     */
    protected final void onRefreshEnded() {
        if( swipeRefresh != null )
            swipeRefresh.setRefreshing(false);
    }
    protected final void onRefreshStart() {
        if( swipeRefresh != null )
            swipeRefresh.setRefreshing(true);
    }
    protected final boolean hasFixedTheme() {
        return true;
    }
    /**
     * Delegates to the shared checker with the key "material"; the answer depends entirely on that
     * checker.
     */
    @Override
    protected boolean isParentReachable() {return materialChecker.isReachable(this, "material");}

    /**
     * Not final, yet nothing here changes it; createAdapter and isMediaSupported both read it, so
     * changing it after the adapter exists would make the two disagree.
     */
    private boolean mediaSupported = true;
    ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss73386_activity_title);
        // findViewById returns null when the current content view has no view with this id, which
        // is why the block below is guarded.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if( swipeRefresh != null ) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Qualified with the outer class because plain this would mean the anonymous
                    // listener.
                    Rss73386.this.refreshFeed(true);
                }
            });
        }
    }
    protected void setContentView() {setContentView(R.layout.rss_main);}
    /**
     * Inflates this class's menu before calling super, so the base class sees these items, and
     * returns its result, which decides whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
