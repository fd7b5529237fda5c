package com.torlaVio;

final class Audio487803_TrackLookupListener
  implements LookupListener
{
  final Audio487803 activity;
  final AudioItem item;
  
  Audio487803_TrackLookupListener(Audio487803 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLookupError(String uri, int code)
  {
    // Only a stream without a status page keeps its uri, as lastBadHtml; other codes are dropped.
    if (code == ERROR_NOT_STATUS_PAGE || code == ERROR_NO_STATUS_PAGE)
    {
      activity.lastBadHtml = uri;
    }
  }
  
  @Override
  public final void onLookupResult(LookupResult result)
  {
    // Success hands the result to the activity together with the item it was requested for.
    activity.showTrackInfo(item, result);
  }
}
