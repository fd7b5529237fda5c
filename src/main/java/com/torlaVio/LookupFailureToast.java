/*
 * Runnable that, when run, removes dialog 3 from the given activity and then shows a long toast
 * saying track info could not be fetched.
 */
package com.torlaVio;

import android.widget.Toast;

final class LookupFailureToast
implements Runnable
{

    LookupFailureToast(Audio487794 activity)
    {
        this.activity = activity;
    }

    final Audio487794 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
