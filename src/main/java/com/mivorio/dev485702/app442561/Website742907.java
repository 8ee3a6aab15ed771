/*
 * Opens the URL held in a string resource through IntentHelper, doing nothing when that text is
 * null or empty.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;

public class Website742907 {
   public void runIntent(Context context) {
      String url = context.getApplicationContext().getResources().getString(R.string.Website742907_webview_content);
	   if (url != null && !url.equals("")) {
		   IntentHelper.openUrl(context, url);
	   }
   }
}
