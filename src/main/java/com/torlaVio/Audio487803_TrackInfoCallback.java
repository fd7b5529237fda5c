/*
 * Fills the screen's track-info fields from an item's tags, title and description, and shows
 * dialog 2 after removing dialog 3. The task is cleared last, just before the dialog.
 */
package com.torlaVio;

final class Audio487803_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio487803 activity;
  final AudioItem item;
  
  Audio487803_TrackInfoCallback(Audio487803 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TagInfo info)
  {
    activity.removeDialog(3);
    activity.clearTrackInfoItem();
    activity.trackInfoTitle = item.title;
    // AssetInfoTask passes null when the retriever cannot read the audio; artist, album and year
    // are then blanked, not kept from an earlier track.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.clearTrackInfoTask();
    activity.showDialog(2);
  }
}
