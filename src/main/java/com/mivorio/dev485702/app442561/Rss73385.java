/*
 * Shows one RSS feed in a RecyclerView whose rows use the rss_list_icon_primary_title_desc_date_01
 * layout, by answering the configuration hooks of RSSActivityBase. The feed URL and titles come
 * from string resources. The row layout, ListItemBindingUtils and the span numbers set how items
 * are laid out. The rss_main layout is supplied through the no-argument setContentView override,
 * and onCreate then looks up swipe_container in it. A pull gesture calls refreshFeed(true), and
 * the onRefreshStart and onRefreshEnded overrides show and hide the spinner.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss73385 extends RSSActivityBase {

    @Override
    protected final ItemAction getItemAction ()
    {
        // Returns the itemAction field rather than a constant, so the caller gets whatever that
        // field holds at call time.
        return itemAction;
    }

    /**
     * Left empty, so no extras are added to the item intent here.
     */
    @Override
    protected final void configureItemIntent (Intent intent)
    {
    }

    @Override
    protected final String getFeedUrl ()
    {
        return getString (R.string.Rss73385_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported ()
    {
        return mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter ()
    {
        // The activity fills the first three parameters. The row layout, the false flag and the
        // ic_rss_feed_black_48dp drawable differ from the wide-card screens and go with the
        // ListItemBindingUtils that getItemBindingUtils returns.
        return new CardAdapter (this, this, this, R.layout.rss_list_icon_primary_title_desc_date_01, false, mediaSupported, R.drawable.ic_rss_feed_black_48dp, "16:9");
    }

    @Override
    protected final boolean isSuppressAdmob ()
    {
        return true;
    }

    @Override
    protected final boolean isSuppressAds ()
    {
        return true;
    }

    @Override
    protected final boolean shouldRemoveMissingItems ()
    {
        return false;
    }

    @Override
    protected final String getActivityType ()
    {
        return "RSS";
    }

    @Override
    protected float getDecorationSize ()
    {
        return 4f;
    }

    @Override
    protected int getDecorationType ()
    {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        // Returns false, whereas the wide-card screens in this package return true.
        return false;
    }

    private static ListItemBindingUtils itemBindingUtils;
    @Override
    public ItemBindingUtils getItemBindingUtils ()
    {
        // Created on the first call and held in a static field, so every instance of this class
        // shares one helper.
        if (itemBindingUtils == null)
            itemBindingUtils = new ListItemBindingUtils();
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns ()
    {
        // The span settings are 4 columns, at least 4 spans, at most 4 spans in portrait and 5 in
        // landscape, a minimum span size of 180.0f and a maximum of 0f.
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize ()
    {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize ()
    {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape ()
    {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait ()
    {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize ()
    {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans ()
    {
        return 4;
    }

    @Override
    protected int getLayoutStyle ()
    {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle ()
    {
        return getString (R.string.Rss73385_activity_title);
    }

    /**
     * Read by both isMediaSupported and createAdapter, so the list adapter and the base class see
     * the same setting.
     */
    private boolean mediaSupported = true;
    RSSActivityBase.ItemAction itemAction = RSSActivityBase.ItemAction.SHOW_RSS_CONTENT;

    /**
     * Null when the layout has no swipe_container; onRefreshStart and onRefreshEnded then do nothing.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Because this field is static, all instances share one checker; isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker ();

    @Override
    protected final void onRefreshEnded ()
    {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return reachabilityChecker.isReachable (this, "material");
    }

    @Override
    protected final void onRefreshStart ()
    {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
    }

    @Override
    protected final Class<?> getFeedActivityClass ()
    {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final boolean hasFixedTheme ()
    {
        return true;
    }

    @Override
    protected final Intent getUpIntent ()
    {
        // Builds the Up intent through ThemeResolver, pointing back at this same class.
        return ThemeResolver.createIntent (this, Rss73385.class);
    }

    @Override
    protected final int getThemeResourceId ()
    {
        return R.style.ActivityTheme_Rss73385;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // This onCreate sets no layout itself, so the findViewById below depends on a layout
        // already being set by the time super.onCreate returns.
        super.onCreate (savedInstanceState);

        setToolbarTitle(R.string.Rss73385_activity_title);

        // findViewById gives null when the layout has no swipe_container, which is why the
        // listener is attached only under the null check.
        swipeRefresh = (SwipeRefreshLayout)findViewById (R.id.swipe_container);
        if (swipeRefresh != null) {
            // A pull-to-refresh gesture calls refreshFeed(true); the spinner is then turned on and off
            // through onRefreshStart and onRefreshEnded.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed (true);
                }
            });
        }

    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.rss_main);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        final android.view.MenuInflater menuInflater = getMenuInflater ();
        // The menu is inflated before super.onCreateOptionsMenu runs, so the superclass already
        // sees these items.
        menuInflater.inflate (R.menu.rss_list_options_menu, menu);

        return super.onCreateOptionsMenu (menu);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // This class keeps no state of its own across recreation, because swipeRefresh is looked
        // up again in onCreate.
        super.onSaveInstanceState (outState);
    }
}
