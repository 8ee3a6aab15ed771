/*
 * Shows one feed item per page in a swipe pager, using the item cursor that the base class loads.
 * The adapter builds each page from a cursor row: the title, the link, the body picked by
 * getBodyText, a relative publish date and the openLinkInApp flag taken from the launch intent.
 * The menu resource is chosen from the item on the pager's current page, so it relies on the pager
 * and adapter that the base onCreate sets up.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{
	@Override
	protected final PagerCursorAdapter createAdapter()
	{
		// The adapter is an inner class, so each page reads this activity's openLinkInApp at the
		// moment it is built.
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}

	/**
	 * The base onCreate already reads every extra this screen uses, so there is nothing to add
	 * here.
	 */
	@Override
	protected final void readExtras(Bundle extras)
	{
	}

	@Override
	protected final ViewPager createPager()
	{
		// The cast needs the pager view in rss_details_main to be a WebViewPager, or it throws
		// ClassCastException.
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected final int getOptionsMenuResId()
	{
		String currentLink = "";
		Cursor itemCursor = pagerAdapter.getCursor();
		if (itemCursor != null)
		{
			// The cursor is moved to the pager's current page before reading its link; a channel
			// with no items has no page and so no link.
			if (pager != null && itemCursor.moveToPosition(pager.getCurrentItem()))
			{
				currentLink = itemCursor.getString(itemCursor.getColumnIndexOrThrow("link"));
			}
		}

		int optionsMenu = R.menu.rss_content_options_menu;
		// The refresh menu is used only when links open in the app and the current item has a
		// link. For example, openLinkInApp false, or a null or "" link, gives the no-refresh menu.
		if (!openLinkInApp || currentLink == null || currentLink.equals(""))
		{
			optionsMenu = R.menu.rss_content_options_menu_no_refresh;
		}
		return optionsMenu;
	}

	public final class ClassicPagerAdapter
			extends PagerCursorAdapter
	{
		public ClassicPagerAdapter(Context context, FragmentManager fm)
		{
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor cursor)
		{
			final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			final String body = getBodyText(cursor);

			// Display human-like date
			String when = "";
			final String datePublishedString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (datePublishedString != null && !datePublishedString.equals(""))
			{
				// A date that does not parse leaves when as "", so the page simply shows no date.
				Date datePublished = DateFormatter.parseDate(datePublishedString);
				Date today = new Date();
				if (datePublished != null)
				{
					when = DateFormatter.formatRelative(datePublished, today);
				}
			}

			return RSSContentFragment.newInstance(title,
					link,
					body,
					when,
					openLinkInApp);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[] { };
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}
}
