package com.mivorio.dev485702.app442561;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable
{
	final Audio98887 owner;
	UnableToastRunnable(Audio98887 audio98887)
	{
		owner = audio98887;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 before showing the failure toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
