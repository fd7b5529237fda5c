package com.torlaVio;

final class Audio487803$16
  implements TrackLoader.TrackLoadListener
{
  final Audio487803 audio;
  final AudioItem item;
  
  Audio487803$16(Audio487803 audio1, AudioItem audioitem)
  {
    audio = audio1;
    item = audioitem;
  }
  
  @Override
  public final void onError(String lasterror, int i)
  {
    // Only error codes -3 and -1 keep the message, as lastBadHtml; other codes are dropped.
    if (i == -3 || i == -1)
    {
      audio.lastBadHtml = lasterror;
    }
  }
  
  @Override
  public final void onLoaded(TrackResult trackresult)
  {
    // Success hands the result to the activity together with the item it was requested for.
    Audio487803.access$3300(audio, item, trackresult);
  }
}
