package com.torlaVio;

import android.widget.Toast;

final class Audio487799_LookupFailureToast
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed, then a long toast is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio487799 activity;

	Audio487799_LookupFailureToast(Audio487799 activity)
	{
		this.activity = activity;
	}
}
