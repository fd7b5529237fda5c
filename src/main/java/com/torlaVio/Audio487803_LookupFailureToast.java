/*
 * When run, removes the activity's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.torlaVio;

import android.widget.Toast;

final class Audio487803_LookupFailureToast
  implements Runnable
{
  final Audio487803 activity;
  
  Audio487803_LookupFailureToast(Audio487803 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
