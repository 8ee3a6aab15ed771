/*
 * Holds static playback state shared by all users of the class. The receiver watches state-change
 * broadcasts, and when the new state is Paused while a resume is pending, it stores the
 * broadcast's current item and clears the pending flag.
 */
package com.mivorio.dev485702.app442561;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

// ------------------------------ FIELDS ------------------------------

	static AudioItem currentItem;
	static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	static boolean pendingResume;
	static AudioServiceReceiver audioReceiver;

// -------------------------- INNER CLASSES --------------------------

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev485702.app442561.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.mivorio.dev485702.app442561.extra.STATE");
				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						if (pendingResume) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev485702.app442561.extra.CURRENT_ITEM");
							pendingResume = false;
						}
						break;
				}
			}
		}

	}
}
