/*
 * Configures a photo-grid feed screen on top of RSSActivityBase. It uses square grid cells, three
 * layout columns, ads left on, items missing from the feed kept, and no custom window color
 * handling. Tapping an item opens RSSPhotoContentActivity, and configureItemIntent adds three
 * boolean extras to each item intent. onCreate binds pull-to-refresh to refreshFeed(true), while
 * onRefreshStart and onRefreshEnded toggle the spinner on that same SwipeRefreshLayout. Rows bind
 * through one PhotoBindingUtils shared across instances.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss96825 extends RSSActivityBase {
    /**
     * These three final fields are read only by configureItemIntent, so every item intent carries
     * PHOTO_WALLPAPER true, PHOTO_DOWNLOAD true and PHOTO_TEXT false.
     */
    private final boolean supportsWallpaper = true;
    private final boolean supportsDownload = true;
    private final boolean showPhotoText = false;

    private boolean allowRefresh = true;
    private boolean showTitle = true;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One static checker shared by every instance of this screen, used only by isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected int getLayoutStyle() {
        // Returns 1, where the wide-card RSS screens return 0.
        return 1;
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
    protected int getLayoutColumns() {
        // Three columns, one fewer than the wide-card screens, while the span limits above match
        // theirs.
        return 3;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final void configureItemIntent(Intent intent) {
        intent.putExtra("PHOTO_WALLPAPER", supportsWallpaper);
        intent.putExtra("PHOTO_DOWNLOAD", supportsDownload);
        intent.putExtra("PHOTO_TEXT", showPhotoText);
    }

    @Override
    protected final boolean isSuppressAdmob() {
        return false;
    }

    @Override
    protected final boolean isSuppressAds() {
        return false;
    }

    @Override
    protected final boolean shouldRemoveMissingItems() {
        // Returns false, unlike the RSS screen that suppresses ads, which returns true here.
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final boolean hasFixedTheme() {
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "RSS Photo Feed";
    }

    @Override
    protected final Intent getUpIntent() {
        return ThemeResolver.createIntent(this, Rss96825.class);
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss96825;
    }

    // RSS
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss96825_rss_feed_url);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss96825_activity_title);
    }

    @Override
    protected final boolean isMediaSupported() {
        // Hardcoded rather than read from a field.
        return true;
    }

    @Override
    protected final RSSActivityBase.ItemAction getItemAction() {
        // Returns the enum constant directly, where the wide-card screens return an assignable
        // field.
        return ItemAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected final void onRefreshEnded() // Hide progress indicator
    {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected final void onRefreshStart() // Show progress indicator
    {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected final Class<?> getFeedActivityClass() {
        // Items open this photo activity instead of the RSSClassicContentActivity used by the RSS
        // list screens.
        return RSSPhotoContentActivity.class;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The false argument is where the wide-card screens pass true, and the showTitles argument is
        // a literal true, not tied to isMediaSupported.
        return new CardAdapter(
                this,
                this,
                this,
                R.layout.grid_square_01,
                false,
                true,
                R.drawable.photo_default_padded_01,
                "16:9");
    }

    /**
     * Static and filled on the first getItemBindingUtils call, so later calls from any instance
     * get the same PhotoBindingUtils.
     */
    private static PhotoBindingUtils itemBindingUtils = null;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) itemBindingUtils = new PhotoBindingUtils();
        return itemBindingUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss96825_activity_title);

        // The view exists only if super.onCreate applied photo_feed_main through setContentView();
        // otherwise the field stays null and the refresh hooks do nothing.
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
        // The same list options menu as the RSS screens, inflated before super so base additions
        // follow it.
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
        // Delegates to the shared checker with "material" and returns its result unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.photo_feed_main); }
}
