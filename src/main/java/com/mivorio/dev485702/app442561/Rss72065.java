/*
 * Sets up one RSS photo feed screen on top of RSSActivityBase, where most overrides return fixed
 * values: the feed URL and title come from string resources, the layout is a 3-column
 * grid_square_01 grid, and ads are not suppressed. Tapping an item leads to
 * RSSPhotoContentActivity, and configureItemIntent adds photo flags to each item Intent. onCreate
 * wires the swipe container's pull gesture to refreshFeed(true), while onRefreshStart and
 * onRefreshEnded show and hide its spinner. The binding helper and the reachability checker sit in
 * static fields, so all instances of the class share one of each.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss72065
extends RSSActivityBase
{
	final private boolean hasHeader = true;
	final private boolean hasFooter = true;
	final private boolean useCache = false;
	private boolean loadOnStart = true;
	private boolean autoRefresh = true;
	/**
	 * Static, so every instance of this class shares one helper; it stays null until the first
	 * getItemBindingUtils call creates it.
	 */
	private static PhotoBindingUtils photoBindingUtils;
	/**
	 * One checker shared by all instances; isParentReachable asks it about the current activity
	 * with the fixed "material" argument.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = 
			new MivorioActivity.ReachabilityChecker();
	/**
	 * Set in onCreate; stays null when the inflated layout has no swipe_container view, which is
	 * why every refresh hook checks it before use.
	 */
	private SwipeRefreshLayout refreshLayout;

	//******************************************************************************
	//
	// RSSActivityBase overrides
	//
	//******************************************************************************
	
	@Override
	protected final ItemAction getItemAction() {
		// Returned together with getFeedActivityClass, which names RSSPhotoContentActivity as the
		// screen for item content.
		return ItemAction.SHOW_RSS_CONTENT;
	}

	@Override
	protected final void configureItemIntent(Intent intent) {
		// These extras go on every Intent this screen passes to configureItemIntent, so the photo
		// content screen sees the same flags for each item.
		intent.putExtra("PHOTO_WALLPAPER",true);
		intent.putExtra("PHOTO_DOWNLOAD",true);
		intent.putExtra("PHOTO_TEXT",false);
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss72065_rss_feed_url);
	}

	@Override
	protected final boolean isMediaSupported() {
		return true;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// Arguments are positional: this activity three times, the item layout, false and true
		// flags, a padded photo placeholder and a "16:9" ratio string, so their order must match
		// CardAdapter's constructor.
		return new CardAdapter(this,this,this,R.layout.grid_square_01,false,true,R.drawable.photo_default_padded_01,"16:9");
	}

	@Override
	protected final boolean isSuppressAdmob() {
		// This and isSuppressAds both return false, so ads stay on for this screen.
		return false;
	}

	@Override
	protected final boolean isSuppressAds() {
		return false;
	}

	@Override
	protected final boolean shouldRemoveMissingItems() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "RSS Photo Feed";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Lazy creation: the first call on any instance builds the helper, and later calls return
		// that same object.
		if (photoBindingUtils == null)
			photoBindingUtils = new PhotoBindingUtils();
		return photoBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		// The layout values are fixed: 3 columns, at least 4 spans and at most 4 in portrait or 5
		// in landscape, a 180 minimum span size, and 0 for the maximum span size.
		return 3;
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
	protected int getLayoutStyle() {
		return 1;
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Reads the string array from resources again on each call instead of caching it.
        return 
        		getResources().
				getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss72065_activity_title);
	}

	@Override
	protected final void onRefreshEnded() {
		// Hides the spinner; with no swipe container the call is skipped, so a layout without one
		// still works.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected final void onRefreshStart() {
		// Counterpart of onRefreshEnded, which shows the spinner as a refresh starts and has the
		// same guard against a missing container.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(true);
	}

	@Override
	protected final Class<?> getFeedActivityClass() {
		return RSSPhotoContentActivity.class;
	}

	@Override
	protected final boolean hasFixedTheme() {
		return true;
	}

	@Override
	protected final Intent getUpIntent() {
		// The up Intent is built by ThemeResolver for Rss72065 itself.
		return ThemeResolver.createIntent(this,Rss72065.class);
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss72065;
	}

	//******************************************************************************
	//
	// Activity implementation
	//
	//******************************************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The container lookup runs after super.onCreate; if the container is absent, no listener
		// is attached and the spinner hooks do nothing.
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Rss72065_activity_title);
		refreshLayout =
				(SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (refreshLayout != null){
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					refreshFeed(true);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// This screen's own items are inflated first, and super's return value then decides
		// whether the menu is shown.
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}    

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Adds no state of its own, because refreshLayout is looked up again in onCreate each
		// time.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setContentView() {
		// A no-argument overload that picks photo_feed_main and calls the framework's int
		// overload, not itself.
		setContentView(R.layout.photo_feed_main); 		
	}
}
