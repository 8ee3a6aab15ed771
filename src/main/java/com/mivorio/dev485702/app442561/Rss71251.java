/*
 * Sets up one photo-grid feed screen as a subclass of RSSActivityBase. It supplies a photo binding
 * helper, square grid cells in the photo_feed_main layout, layout style 1 and three columns. It
 * leaves ads on and keeps a fixed theme. Its own code creates a static PhotoBindingUtils when
 * first needed and wires swipe-to-refresh to refreshFeed, with the spinner driven by
 * onRefreshStart and onRefreshEnded. Items are handed to RSSPhotoContentActivity, and
 * configureItemIntent writes three fixed boolean options into each item intent.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss71251 extends com.mivorio.dev485702.app442561.RSSActivityBase {


    /**
     * These three final flags are what configureItemIntent writes into every item intent:
     * wallpaper true, download true, captions false.
     */
    private final boolean hasWallpaper = true;
    private final boolean hasDownload = true;
    private final boolean hasCaptions = false;
    private boolean isDownloadVisible = true;
    private boolean isCaptionVisible = true;
    /**
     * Static and created on the first getItemBindingUtils call, then reused by every instance of
     * this class.
     */
    private static PhotoBindingUtils photoBindingUtils;

    @Override
    protected final String getFeedUrl() {
      return getString(R.string.Rss71251_rss_feed_url);
    }

    @Override
    protected final String getActivityType() {
        // Unlike the list screens, which return plain "RSS", this screen reports a photo-feed type
        // string.
        return "RSS Photo Feed";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss71251_activity_title);
    }

    @Override
    protected final ItemAction getItemAction() {
      return ItemAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected int getLayoutStyle() {
        // Style 1, where the list screens return 0.
        return 1;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
      if (photoBindingUtils == null) {
        photoBindingUtils = new PhotoBindingUtils();
      }
      return photoBindingUtils;
    }

    @Override
    protected final boolean isSuppressAdmob() {
        // The photo grid suppresses no ads and keeps items no longer in the feed.
        return false;
    }

    @Override
    protected final boolean shouldRemoveMissingItems() {
        return false;
    }

    @Override
    protected final boolean isSuppressAds() {
        return false;
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss71251;
    }

    @Override
    protected final Intent getUpIntent() {
        // ThemeResolver builds the up intent targeting this class.
        return ThemeResolver.createIntent(this, Rss71251.class);
    }

    @Override
    protected final boolean isMediaSupported() {
      // A literal true, separate from the literal true passed to CardAdapter. The two are not tied
      // to one field, so they must be changed together.
      return true;
    }

    @Override
    protected final boolean hasFixedTheme() {
        // True, so the base class resolves no theme for this screen.
        return true;
    }

    @Override
    protected final Class<?> getFeedActivityClass() {
      return RSSPhotoContentActivity.class;
    }

    @Override
    protected final void configureItemIntent(Intent intent) {
      // The extras go out under the keys PHOTO_WALLPAPER, PHOTO_DOWNLOAD and PHOTO_TEXT, carrying
      // true, true and false. Any reader of the intent must use these exact key strings.
      intent.putExtra("PHOTO_WALLPAPER", hasWallpaper);
      intent.putExtra("PHOTO_DOWNLOAD", hasDownload);
      intent.putExtra("PHOTO_TEXT", hasCaptions);

    }

    /**
     * One checker shared across instances. isParentReachable asks it about this activity with the
     * key "material".
     */
    private static final MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }


    /**
     * Null when photo_feed_main has no swipe_container, and the refresh callbacks check for that.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss71251_activity_title);
      // Comes after super.onCreate, since findViewById returns null until a content view exists.
      swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
      if (swipeRefresh != null) {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            // A pull gesture calls the base class reload with true.
            refreshFeed(true);
          }
        });
      }
    }

    @Override
    protected final void onRefreshEnded() {
      // Without this call SwipeRefreshLayout would keep its spinner running after the refresh.
      if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void onRefreshStart() {
      if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
    }

    @Override
    protected int getLayoutColumns() {
        // Three columns, while the minimum spans and the portrait maximum stay at 4 and the
        // landscape maximum at 5.
        return 3;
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
        return 5;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Square grid cells with a padded photo placeholder. The false and true arguments are
        // literals here rather than fields.
        return new CardAdapter(this, this, this, R.layout.grid_square_01, false, true, R.drawable.photo_default_padded_01, "16:9");
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
      return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected void setContentView() {
        // Uses photo_feed_main rather than the rss_main layout of the list screens.
        setContentView(R.layout.photo_feed_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // The menu is inflated first so that super sees the items. Android shows it only if super
        // returns true.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No state of its own is saved. The flags are constants or set at construction, and
        // swipeRefresh is found again in onCreate.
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
    // The int 4 is widened by Java to 4.0f for this float return.
    return 4;
  }

}
