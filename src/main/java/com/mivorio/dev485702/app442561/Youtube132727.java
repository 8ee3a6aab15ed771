/*
 * Sets up a YouTube list screen on top of YouTubeActivityBase. It takes its feed URL and title
 * from string resources and builds a wide scrim card adapter with a 16:9 video placeholder. It
 * also supplies fixed grid and decoration constants and checks whether its parent is reachable.
 * onCreate connects the top swipe to refreshFeed and the bottom swipe to loadFeed(true, true).
 * onFeedLoaded clears both indicators, while showRefreshIndicator turns on only the top one.
 */
package com.mivorio.dev485702.app442561;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube132727 extends YouTubeActivityBase {
    /**
     * Made on the first call to getItemBindingUtils. Because it is static, every instance of this
     * screen then shares it.
     */
    private static WideCardBindingUtils itemBindingUtilsCache = null;
    /**
     * A single checker shared by every instance of this screen.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Both fields stay null until onCreate finds the views, and stay null if the layout lacks
     * them. Every use checks for null first.
     */
    private SwipeRefreshLayout swipeRefresh = null;
    private BottomSwipeRefreshLayout bottomSwipeRefresh = null;

    protected final String getFeedUrl() {
        return getString(R.string.Youtube132727_youtube_feed_url);
    }

    protected final void onFeedLoaded() {
        // The top indicator clears at once; only the bottom one waits.
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(false);
        }
        // refreshing is the state of the bottom pull. The delay lets the new rows lay out before
        // the indicator hides. The list then scrolls 64dp to show the start of the new page.
        if (this.bottomSwipeRefresh != null && this.bottomSwipeRefresh.refreshing && this.recyclerView != null) {
            // The runnable reads the fields when it runs, 350 ms later, not when it is posted.
            this.recyclerView.postDelayed(new Runnable() {
                public final void run() {
                    Youtube132727.this.bottomSwipeRefresh.setRefreshing(false);
                    Youtube132727.this.recyclerView.smoothScrollBy(0, DensityUtils.toPixels(Youtube132727.this, 64.0f));
                }
            }, 350);
        }
    }

    /**
     * Switches on only the top indicator.
     */
    protected final void showRefreshIndicator() {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(true);
        }
    }

    protected RecyclerView.Adapter createAdapter() {
        // Uses the wide scrim card layout with the video placeholder drawable and the ratio string
        // "16:9"; there is no third argument.
        return new CardAdapter(this, this, null, R.layout.card_wide_scrim_title_date_desc_auto_01, true, true, R.drawable.video_placeholder, "16:9");
    }

    protected final boolean isCompactLayout() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube132727_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    protected float getDecorationSize() {
        return 4.0f;
    }

    protected int getDecorationType() {
        return 1;
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Creates the shared WideCardBindingUtils on the first call and returns that same object on
     * every later call.
     */
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtilsCache == null) {
            itemBindingUtilsCache = new WideCardBindingUtils();
        }
        return itemBindingUtilsCache;
    }

    /**
     * These overrides supply fixed values: 4 columns, minimum span size 180, 4 minimum spans,
     * maximum span size 0, and at most 4 spans in portrait and 5 in landscape.
     */
    protected int getLayoutColumns() {
        return 4;
    }

    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    protected int getLayoutMinSpans() {
        return 4;
    }

    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * Reads the parent class names from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" key to the shared checker.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The swipe containers are looked up only after super.onCreate. If a container is absent, its
     * gesture gets no listener.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube132727_activity_title);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public final void onRefresh() {
                    Youtube132727.this.refreshFeed();
                }
            });
        }
        this.bottomSwipeRefresh = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
        if (this.bottomSwipeRefresh != null) {
            this.bottomSwipeRefresh.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                public final void onBottomRefresh() {
                    // Unlike the top pull, the bottom pull skips refreshFeed and calls loadFeed
                    // with both flags set. onFeedLoaded later clears this indicator after its
                    // delay.
                    Youtube132727.this.loadFeed(true, true);
                }
            });
        }
    }

    /**
     * The list options are inflated before the base call, and the base's return value decides
     * whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }
}
