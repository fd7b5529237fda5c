package com.torlaVio;

final class Audio487803$16
  implements LookupListener
{
  final Audio487803 audio;
  final AudioItem item;
  
  Audio487803$16(Audio487803 audio1, AudioItem audioitem)
  {
    audio = audio1;
    item = audioitem;
  }
  
  @Override
  public final void onLookupError(String lasterror, int i)
  {
    // Only error codes -3 and -1 keep the message, as lastBadHtml; other codes are dropped.
    if (i == -3 || i == -1)
    {
      audio.lastBadHtml = lasterror;
    }
  }
  
  @Override
  public final void onLookupResult(LookupResult trackresult)
  {
    // Success hands the result to the activity together with the item it was requested for.
    audio.showTrackInfo(item, trackresult);
  }
}
