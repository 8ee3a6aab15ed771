/*
 * Configures a photo feed screen by overriding hooks of RSSActivityBase. The feed URL and title
 * come from string resources, and a square-grid CardAdapter works with PhotoBindingUtils.
 * RSSPhotoContentActivity is named as the feed activity class, and configureItemIntent writes
 * wallpaper, download and text flags as boolean extras into each intent passed in. onCreate ties a
 * pull on swipe_container to refreshFeed(true), and onRefreshStart and onRefreshEnded toggle its
 * spinner. The binding helper and reachability checker are static, so every instance of this class
 * shares one of each.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss78159 extends RSSActivityBase {

    static private MivorioActivity.ReachabilityChecker materialChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Static and created lazily in getItemBindingUtils, so one helper is shared by all instances.
     */
    private static PhotoBindingUtils photoBindingUtils;

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected RecyclerView.Adapter createAdapter() {

        // Titles are passed as a literal true here, not through mediaSupported, so editing that field
        // alone will not change the grid.
        return new CardAdapter(
                this,
                this,
                this,
                R.layout.grid_square_01,
                false,
                true,
                R.drawable.photo_default_padded_01,
                "16:9"
        );
    }
    /**
     * Builds the helper on the first call and hands back the same object afterwards.
     */
    public ItemBindingUtils getItemBindingUtils() {
        if( photoBindingUtils == null ) {
            photoBindingUtils = new PhotoBindingUtils();
        }
        return photoBindingUtils;
    }

    protected int getLayoutStyle() {
        return 1;
    }

    protected int getLayoutColumns() {
        return 3;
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
     * Assigned only once super.onCreate has returned and null when the layout lacks
     * swipe_container, so both refresh callbacks check for null.
     */
    private SwipeRefreshLayout swipeRefresh;
    protected final String getActivityType() {
        return "RSS Photo Feed";
    }
    protected final String getActivityTitle() {
        return getString(R.string.Rss78159_activity_title);
    }
    protected final String getFeedUrl() {
        return getString(R.string.Rss78159_rss_feed_url);
    }
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }
    protected final boolean isSuppressAdmob() {
        return false;
    }
    /**
     * Tied to showText rather than its own literal, so this result and the PHOTO_TEXT extra stay
     * in step.
     */
    protected final boolean isSuppressAds() {
        return showText;
    }
    protected final boolean shouldRemoveMissingItems() {
        return false;
    }
    protected final Class<?> getFeedActivityClass() {
        return RSSPhotoContentActivity.class;
    }
    /**
     * Returns a constant; no field here alters the item action.
     */
    protected final ItemAction getItemAction() {
        return ItemAction.SHOW_RSS_CONTENT;
    }
    /**
     * The three keys must match whatever reads these extras; as the fields stand, wallpaper and
     * download are put as true and text as false.
     */
    protected final void configureItemIntent(Intent intent) {
        intent.putExtra("PHOTO_WALLPAPER", allowWallpaper);
        intent.putExtra("PHOTO_DOWNLOAD", allowDownload);
        intent.putExtra("PHOTO_TEXT", showText);
    }
    /**
     * Up navigation returns to this same activity class, built through ThemeResolver.
     */
    protected final Intent getUpIntent() {
        return ThemeResolver.createIntent(this, Rss78159.class);
    }
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss78159;
    }
    protected final void onRefreshEnded() {
        if( swipeRefresh != null )
            swipeRefresh.setRefreshing(false);
    }
    /**
     * Skipped while swipeRefresh is null, for instance before onCreate has looked up the view.
     */
    protected final void onRefreshStart() {
        if( swipeRefresh != null )
            swipeRefresh.setRefreshing(true);
    }
    protected final boolean hasFixedTheme() {
        return true;
    }
    /**
     * Delegates to the shared checker with the key "material"; the answer rests on that checker.
     */
    @Override
    protected boolean isParentReachable() {return materialChecker.isReachable(this, "material");}

    // Photo display options
    private final boolean mediaSupported = true;
    private final boolean showDates = true;
    /**
     * Final and false, so isSuppressAds and the PHOTO_TEXT extra always report no text.
     */
    private final boolean showText = false;
    /**
     * Not final, unlike the options above, yet nothing in this class changes it;
     * configureItemIntent reads it each time.
     */
    private boolean allowDownload = true;
    private boolean allowWallpaper = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss78159_activity_title);
        // findViewById returns null if the current content view has no swipe_container, so the
        // setup below is guarded.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if( swipeRefresh != null ) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // The outer-class qualifier is required because this inside the listener means
                    // the listener.
                    Rss78159.this.refreshFeed(true);
                }
            });
        }
    }
    protected void setContentView() {setContentView(R.layout.photo_feed_main);}
    /**
     * Inflating before super lets the base class see these items; the value super returns decides
     * whether the menu is shown.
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
