/*
 * Opens the configured content address outside the app through IntentHelper, and does nothing when
 * the string is empty.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;

public class Website438718
{
	public void runIntent(final Context context)
	{
		final String url = context.getApplicationContext().getResources().getString(R.string.Website438718_webview_content);
		
		if ((url != null) && (!url.equals("")))
		{
			IntentHelper.openUrl(context, url);
		}
	}
}
