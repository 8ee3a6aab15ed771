/*
 * Sets up one RSS feed screen of wide cards on top of RSSActivityBase, where overrides return
 * fixed values: the feed URL and title come from string resources, the layout has 4 columns with
 * style 0, and both ad-suppression switches return true. Items open RSSClassicContentActivity, and
 * configureItemIntent leaves each item Intent as it arrives. onCreate wires the swipe container's
 * pull gesture to refreshFeed(true), while onRefreshStart and onRefreshEnded show and hide its
 * spinner. The wide-card binding helper and the reachability checker are static, so all instances
 * of the class share one of each.
 */
package com.mivorio.dev485702.app442561;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

//****************************************************************
//
// This is and RSS Feed activity with RSS Wide Cards
//
//****************************************************************

public class Rss73369
extends RSSActivityBase
{

	/**
	 * One checker shared by all instances; isParentReachable asks it about the current activity
	 * with the fixed "material" argument.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker =
			new MivorioActivity.ReachabilityChecker();
	/**
	 * This one flag feeds both isMediaSupported and the adapter. Setting it false turns off media
	 * support and the list's titles together.
	 */
	private boolean mediaSupported = true;
	/**
	 * Package-private and not final, so getItemAction returns whatever value this holds at the
	 * time of the call, SHOW_RSS_CONTENT unless changed.
	 */
	ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;
	/**
	 * Set in onCreate; stays null when the inflated layout has no swipe_container view, which is
	 * why every refresh hook checks it before use.
	 */
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Static and lazily built, so one WideCardBindingUtils serves every instance once
	 * getItemBindingUtils first runs.
	 */
	private static WideCardBindingUtils rssBindingUtils;

	//******************************************************************************
	//
	// Activity overrides
	//
	//******************************************************************************
	
	@Override
	protected final ItemAction getItemAction() {
		return itemAction;
	}

	/**
	 * Adds no extras and changes nothing, so item Intents pass through untouched.
	 */
	@Override
	protected final void configureItemIntent(Intent intent) {
	}    	

	@Override
	protected final String getFeedUrl() {
		// Reads the URL from resources on each call, so a resource change takes effect without
		// code edits.
		String url = 
        		getString(R.string.Rss73369_rss_feed_url);
		return url;
	}

	@Override
	protected final boolean isMediaSupported() {
		return mediaSupported;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The layout, the true flag, mediaSupported and the wide placeholder are passed
		// positionally. Keep their order when editing.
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
	protected final boolean isSuppressAdmob() {
		// This and isSuppressAds both return true, so ads are suppressed on this screen.
		return true;
	}

	@Override
	protected final boolean isSuppressAds() {
		return true;
	}

	@Override
	protected final boolean shouldRemoveMissingItems() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "RSS";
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
		// Returns true where the photo screens return false; the window color is handled for this
		// screen.
		return true;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// The first call on any instance creates the helper, and later calls reuse it.
		if (rssBindingUtils == null)
			rssBindingUtils = new WideCardBindingUtils();
		return rssBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		// The layout values are fixed: 4 columns, at least 4 spans and at most 4 in portrait or 5
		// in landscape, a 180 minimum span size, and 0 for the maximum span size.
		return 4;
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
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Looks the string array up again on each call instead of caching it.
        return 
        		getResources().
				getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return 		
			getString(R.string.Rss73369_activity_title);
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
		// Counterpart of onRefreshEnded, which shows the spinner as a refresh begins and has the
		// same null guard.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(true);
	}
	
	@Override
	protected final Class<?> getFeedActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final boolean hasFixedTheme() {
		return true;
	}

	@Override
	protected final Intent getUpIntent() {
		// The up Intent is built by ThemeResolver for Rss73369 itself.
		return ThemeResolver.createIntent(this,Rss73369.class);
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss73369;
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
		this.setToolbarTitle(R.string.Rss73369_activity_title);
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
		// This screen's items are inflated before super runs, and super's return value decides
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
		// Keeps no state of its own, because refreshLayout is found again in onCreate.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setContentView() {
		// A no-argument overload that picks rss_main and calls the framework's int overload, not
		// itself.
		setContentView(R.layout.rss_main); 		
	}
}
