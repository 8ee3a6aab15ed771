/*
 * Base for screens that page through one channel's feed items. onCreate reads the launch extras,
 * builds the pager and adapter through the subclass hooks and starts loader 1. onLoadFinished
 * swaps the loaded item cursor into the adapter and moves the pager to the wanted item. The share
 * and Up menu actions read the item on the current page or use the Up intent passed in the extras.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity
		extends MivorioActivity
		implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
	/**
	 * Shown in the toolbar and reported as the analytics title; a null extra becomes "".
	 */
	String title = "";
	boolean openLinkInApp = false;
	int scrollTarget = -1;

	/**
	 * Stays 0 when the launch intent has no extras, and becomes -1 when the extras lack CHANNELID.
	 * It is the channel_id value the item query filters on.
	 */
	private long channelId = 0;
	/**
	 * The page to open on the first load. It is 0 when the extras lack POSITION, and it is
	 * replaced by the current page on each later load.
	 */
	private int position = -1;
	private boolean onlyFeedItems = false;
	private boolean suppressAdmob;
	private boolean suppressAds;
	private Intent upIntent;

	protected ViewPager pager;
	protected PagerCursorAdapter pagerAdapter;

/* ====== Utilities ====== */

	/**
	 * Returns the text to use as the body of the item.
	 * Checks the fields content, description and summary (in that order) and returns the first non-empty one.
	 * Returns empty string if none found.
	 * @param itemCursor	Cursor positioned at the Item you are interested in.
	 * @return
	 */
	protected static String getBodyText(Cursor itemCursor)
	{
		// For example, content "" and description null fall through to summary. If all three are
		// null, the result is "".
		String text = itemCursor.getString(itemCursor.getColumnIndexOrThrow("content"));
		if (text == null || text.equals(""))
		{
			text = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));
		}
		if (text == null || text.equals(""))
		{
			text = itemCursor.getString(itemCursor.getColumnIndexOrThrow("summary"));
			if (text == null)
			{
				text = "";
			}
		}
		return text;
	}

	protected abstract PagerCursorAdapter createAdapter();

	@Override
	public void onPageScrollStateChanged(int state)
	{}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return title;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset)
	{}

	protected abstract void readExtras(Bundle extras);

	@Override
	public void onPageSelected(int position)
	{}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View v)
	{}

	protected abstract ViewPager createPager();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			position = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			title = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);

			// This runs only when extras exist, after the base fields are set, so subclasses can
			// read the same bundle.
			readExtras(extras);
		}
		if (title == null)
		{
			title = "";
		}
		setToolbarTitle(title);

		pager = createPager();
		// Keeps two pages on each side of the current one alive while swiping.
		pager.setOffscreenPageLimit(2);
		pagerAdapter = createAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// This must come after the extras are read, because onCreateLoader filters by channelId
		// and onlyFeedItems. Id 1 is the only id that onLoadFinished handles.
		getSupportLoaderManager().initLoader(1, null, this);

		if (!suppressAds)
		{
			findViewById(R.id.contentAdLayout);
			AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
			AdController.loadAds(suppressAdmob);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		final String[] dataColumns = new String[] { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb" };
		String channelRef = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArgs = new String[] { channelRef };
		if (onlyFeedItems)
		{
			// The value is looked up under the channel id as the key. For example, channel 7 with
			// a stored value gives the selection "channel_id = ? AND last_update >= ?" with the
			// args {"7", value}. With no stored value, every item in the channel is loaded.
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev485702.app442561.RssRefreshDates", Context.MODE_PRIVATE);
			String lastSeen = null;
			if (prefs != null)
			{
				lastSeen = prefs.getString(channelRef, null);
			}
			if (lastSeen != null)
			{
				selection += " AND last_update >= ?";
				selectionArgs = new String[] { channelRef, lastSeen };
			}
		}

		return new android.support.v4.content.CursorLoader(this, RssContract.ItemContract.CONTENT_URI, dataColumns, selection, selectionArgs);
	}

	protected abstract int getOptionsMenuResId();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The subclass picks the menu resource, and the share item is appended to it and always
		// shown in the toolbar.
		getMenuInflater().inflate(getOptionsMenuResId(), menu);
		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		if (!suppressAds)
		{
			findViewById(R.id.contentAdLayout);
			AdConfig.AdPosition adPosition = AdConfig.AdPosition.NONE;
			AdController.loadAds(suppressAdmob);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader cursorLoader, Object data)
	{
		Cursor c = (Cursor) data;
		switch (cursorLoader.getId())
		{
			case 1:
				if (pagerAdapter != null)
				{
					// A reload keeps the page shown; only the first load opens at the item tapped.
					if (pager != null && pagerAdapter.getCount() > 0)
					{
						position = pager.getCurrentItem();
					}
					// The adapter takes over the new cursor, and the pager pages are rebuilt from
					// it.
					pagerAdapter.swapCursor(c);
				}
				if (pager != null)
				{
					// The pager jumps to that position and calls the page-selected handler itself,
					// since it does not notify it here.
					pager.setCurrentItem(position, false);
					onPageSelected(position);
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader cursorLoader)
	{
		// Drops the adapter's reference to the loader's cursor once the loader resets it.
		pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String itemTitle;
		Intent shareIntent = null;
		switch (item.getItemId())
		{
			// Without an upIntent, Up is left to the base activity.
			case android.R.id.home:
				if (upIntent != null)
				{
					IntentLauncher.launch(this, upIntent);
					return true;
				}
				return super.onOptionsItemSelected(item);
			case R.id.share:
				{
					// The cursor is moved to the current page first. The shared text is "title:
					// link", or just the link when the title is null or "". For example, the title
					// "A" and the link "L" give "A: L".
					int currentItem = pager.getCurrentItem();
					Cursor c = pagerAdapter.getCursor();
					if (currentItem >= 0 && c != null && c.getCount() > 0)
					{
						c.moveToPosition(currentItem);
						itemTitle = c.getString(c.getColumnIndexOrThrow("title"));
						final String link = c.getString(c.getColumnIndexOrThrow("link"));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						itemTitle = itemTitle == null || itemTitle.equals("") ? "" : itemTitle + ": ";
						shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle + link);
					}

					if (shareIntent != null)
					{
						// The send intent is started directly, without a chooser. The item counts
						// as handled even when there was nothing to share.
						startActivity(shareIntent);
					}
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
