package com.mivorio.dev485702.app442561;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
		extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks, RssItemCallbacks.ItemOpenListener, RssItemCallbacks.ItemShareListener
{
	public enum ItemAction
	{
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER
	}

	int activityIndex = -1;
	private boolean refreshPending;

	private String feedUrl;
	private long channelId = -1;
	private RSSResponseReceiver responseReceiver;
	private MenuItem refreshItem;
	private RSSStartReceiver startReceiver;

/* ****** Background RSS Feed Refresh ****** */

	/**
	 * Call this to begin listening for feed start announcements
	 * and alter the refresh symbol when appropriate
	 */
	private void registerStartReceiver()
	{
		if (startReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Returns an indicator of how clicking on items should be handled for this activity.
	 */
	protected abstract ItemAction getItemAction();

	/**
	 * Apply any specific configuration required by the Intent based on the item
	 * @param intent
	 */
	protected abstract void configureItemIntent(Intent intent);

	/**
	 * Called when an item is clicked. Action depends on getItemAction().
	 * @param cursor		Cursor positioned at item clicked
	 * @param position		0 based position of item clicked in list. -1 for none.
	 */
	@Override
	public final void onItemOpen(Cursor cursor, int position)
	{
		if (position >= 0)
		{
			Intent itemIntent = null;
			final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			switch (getItemAction())
			{
				case SHOW_RSS_CONTENT:
				{
					itemIntent = new Intent(this, getFeedActivityClass());
					itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					itemIntent.putExtra("OPEN_LINK_IN_APP", false);
					break;
				}
				case OPEN_LINK_IN_APP:
				{
					itemIntent = new Intent(this, getFeedActivityClass());
					itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					itemIntent.putExtra("OPEN_LINK_IN_APP", true);
					break;
				}
				case OPEN_LINK_IN_BROWSER:
				{
					try
					{
						IntentHelper.openUrl(this, link);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}

			if (itemIntent != null)
			{
				itemIntent.putExtra("POSITION", position);
				itemIntent.putExtra("CHANNELID", channelId);
				itemIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeResolver.getThemeTitle(this, activityIndex));
				itemIntent.putExtra("SUPPRESS_ADMOB", isSuppressAdmob());
				itemIntent.putExtra("SUPPRESS_ADS", isSuppressAds());
				itemIntent.putExtra("UP_INTENT", getUpIntent());
				itemIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				itemIntent.putExtra("ThemeResourceId", getThemeResourceId());
				configureItemIntent(itemIntent);
				// No activity may be able to handle the intent
				try
				{
					IntentLauncher.launch(this, itemIntent);
				}
				catch (ActivityNotFoundException e)
				{
					/* Ignore and just don't handle this! */
				}
			}
		}
	}

	public final void refreshFeed(boolean forceRefresh)
	{
		// If we're already processing a refresh then it's not appropriate to start another
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
		{
			// Make sure we get a cursor on the Channel record
			boolean updateNeeded = false;
			final ContentResolver cr = getContentResolver();
			final ContentValues channelInfo = new ContentValues();
			channelInfo.put("title", feedUrl);
			channelInfo.put("link", feedUrl);
			// The channel row is inserted keyed on the feed URL and its returned URI is queried
			// back; channelId comes from that URI, so it stays -1 if the query yields no row.
			final Uri channelUri = cr.insert(RssContract.ChannelContract.CONTENT_URI, channelInfo);
			final String currentDateString = DateFormatter.getCurrentDateString();
			Cursor cursor = cr.query(channelUri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// See if we need a refresh due to never having updated before or it having lapsed
				channelId = ContentUris.parseId(channelUri);
				if (forceRefresh)
				{
					updateNeeded = true;
				}
				else
				{
					String dateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if (dateString == null || dateString.equals(""))
					{
						updateNeeded = true;
					}
					else
					{
						Date lastUpdate = DateFormatter.parseDate(dateString);
						if (lastUpdate == null)
						{
							updateNeeded = true;
						}
						else
						{
							// Update only if the last update is at least 5 minutes old.
							final Calendar calendar = Calendar.getInstance();
							calendar.setTime(lastUpdate);
							calendar.add(Calendar.MINUTE, 5);
							Date nextUpdate = calendar.getTime();
							Date now = DateFormatter.parseDate(currentDateString);
							int compareResult = -1;
							if (nextUpdate != null && now != null)
							{
								compareResult = nextUpdate.compareTo(now);
							}
							// With the 5-minute window, a last update at 10:00 allows a new fetch
							// only after 10:05. If either date fails to parse, compareResult stays
							// -1 and a refresh is forced.
							updateNeeded = compareResult < 0;
						}
					}
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
			if (updateNeeded)
			{
				// A forced refresh comes from the menu, so onRefreshStart is not called here; the
				// refresh item is shown later when the service broadcasts its start.
				if (!forceRefresh)
				{
					onRefreshStart();
				}
				// Start listening for broadcasts
				IntentFilter filter = new IntentFilter("com.mivorio.dev485702.app442561.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();
				registerReceiver(responseReceiver, filter);

				// Blank the last updated date to mark the feed as no longer up to date
				final ContentValues resetValues = new ContentValues();
				// Clearing last_update means an interrupted fetch leaves the channel stale, so the
				// next non-forced refresh fetches again.
				resetValues.put("last_update", "");
				cr.update(RssContract.ChannelContract.CONTENT_URI,
							resetValues,
							"_id=?",
							new String[] { Long.toString(channelId) });

				Intent feedIntent = new Intent(this, RssService.class);
				feedIntent.putExtra("URL", feedUrl);
				feedIntent.putExtra("CHANNEL_ID", channelId);
				feedIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
				feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", shouldRemoveMissingItems());
				startService(feedIntent);
			}
			else
			{
				// No refresh is due, so any receiver left from an earlier run is dropped and later
				// refresh calls are not blocked.
				unregisterResponseReceiver();
			}
		}
	}

	protected abstract String getFeedUrl();

	/**
	 * Called when the share action of an item is chosen.
	 * @param cursor		Cursor positioned at item to share
	 * @param position		0 based position of item in list. -1 for none.
	 */
	@Override
	public final void onItemShare(Cursor cursor, int position)
	{
		if (position >= 0)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			final String itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// The title is followed by ": " only when it is non-empty; a null title is left out.
			shareIntent.putExtra(Intent.EXTRA_TEXT, (itemTitle != null && !itemTitle.equals("") ? itemTitle + ": " : "") + link);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}
	}

	protected abstract boolean isMediaSupported();
	protected abstract boolean isSuppressAdmob();
	protected abstract boolean isSuppressAds();
	protected abstract boolean shouldRemoveMissingItems();

	protected abstract String getActivityType();
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getActivityTitle();
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return getActivityType();
	}
	protected abstract String getActivityTitle();
	protected abstract void onRefreshEnded();
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	protected abstract void onRefreshStart();

	protected abstract Class<?> getFeedActivityClass();

	protected abstract boolean hasFixedTheme();
	protected abstract Intent getUpIntent();

	protected abstract int getThemeResourceId();
	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();
		if (activityIndex == -1)
		{
			if (!hasFixedTheme())
			{
				activityIndex = ThemeResolver.resolve(this);
			}
		}

		registerStartReceiver();

		// Ensure we're dealing with the latest version
		refreshFeed(false);

		if (feedUrl != null && !feedUrl.equals(""))
		{
			getSupportLoaderManager().initLoader(1, null, this);
		}

		findViewById(R.id.contentAdLayout);
		AdController.loadDefaultAds();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		final String[] dataColumns =
			new String[] { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb" };
		final String selectionArguments[] = new String[] { Long.toString(channelId) };
		// Loader id 1 must match the case handled in onLoadFinished.
		return new android.support.v4.content.CursorLoader(this, RssContract.ItemContract.CONTENT_URI, dataColumns, "channel_id = ?", selectionArguments);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		refreshItem = menu.findItem(R.id.refresh);
		// A refresh may be signalled before the menu exists; refreshPending defers showing it
		// until then.
		if (refreshPending)
		{
			showRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdController.loadDefaultAds();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		Cursor c = (Cursor) data;
		switch (loader.getId())
		{
			case 1:
				swapCursor(c);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				refreshFeed(true);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stop responding to our RSS Reader Service startReceiver
		if (startReceiver != null)
		{
			// Both receivers are dropped and the service is stopped on pause, so an interrupted
			// fetch leaves last_update blank and onResume fetches again.
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshItem();
		// Stop the feed updater
		Intent feedIntent = new Intent(this, RssService.class);
		stopService(feedIntent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerStartReceiver();
		refreshFeed(false);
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

	/**
	 * Receives feed notifications from the RssService
	 */
	public class RSSResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String urlReceived = intent.getStringExtra("URL");
			final boolean starting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev485702.app442561.intent.action.FEED_STARTING"))
			{
				showRefreshItem();
			}
			else if (urlReceived != null && urlReceived.equals(feedUrl))
			{
				if (!starting)
				{
					hideRefreshItem();
					// The receiver is unregistered before last_update is written, which allows the
					// next refresh to start.
					unregisterResponseReceiver();
					final String currentDateString = DateFormatter.getCurrentDateString();
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", currentDateString);
					cr.update(RssContract.ChannelContract.CONTENT_URI,
								values,
								"_id=?",
								new String[] { Long.toString(channelId) });
				}
				else
				{
					showRefreshItem();
				}
			}
		}
	}

	public class RSSStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String urlReceived = intent.getStringExtra("URL");
			if (urlReceived != null && urlReceived.equals(feedUrl))
			{
				showRefreshItem();
			}
		}
	}

	protected final void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			// The menu is not created yet; show the refresh state once it is
			refreshPending = true;
		}
	}

	protected final void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// onRefreshEnded is always called, even when the menu item is absent.
		onRefreshEnded();
		refreshPending = false;
	}
}
