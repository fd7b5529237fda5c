package com.torlaVio;

import android.widget.Toast;

final class Audio487803$19
  implements Runnable
{
  final Audio487803 audio;
  
  Audio487803$19(Audio487803 paramAudio487803)
  {
    audio = paramAudio487803;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the toast; 1 is Toast.LENGTH_LONG.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
