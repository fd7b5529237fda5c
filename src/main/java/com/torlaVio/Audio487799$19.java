package com.torlaVio;

import android.widget.Toast;

final class Audio487799$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed, then a long toast (1 is Toast.LENGTH_LONG) is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio487799 outer;

	Audio487799$19(Audio487799 audio487799)
	{
		outer = audio487799;
	}
}
