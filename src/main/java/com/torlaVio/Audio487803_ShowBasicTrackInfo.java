/*
 * Shows an item's title and description in dialog 2 with all tags blanked, once dialog 3 is
 * removed and the pending item and task are cleared.
 */
package com.torlaVio;

final class Audio487803_ShowBasicTrackInfo
  implements Runnable
{
  final Audio487803 activity;
  final AudioItem item;
  
  Audio487803_ShowBasicTrackInfo(Audio487803 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfoItem();
    activity.clearTrackInfoTask();
    activity.trackInfoTitle = item.title;
    // Blank rather than left over, so an earlier track's tags never show with this title.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
