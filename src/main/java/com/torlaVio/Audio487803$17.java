package com.torlaVio;

final class Audio487803$17
  implements TrackInfoListener
{
  final Audio487803 audio;
  final AudioItem item;
  
  Audio487803$17(Audio487803 paramAudio487803, AudioItem paramAudioItem)
  {
    audio = paramAudio487803;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TagInfo trackinfo)
  {
    // Dismisses dialog 3 before dialog 2 is shown with the fetched details.
    audio.removeDialog(3);
    audio.clearTrackInfoItem();
    audio.trackInfoTitle = item.title;
    // With no track info the fields are blanked so values from an earlier track don't show.
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always cleared; this path never has a Shoutcast value.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    // Set before showDialog so the flag is already true when dialog 2 is created.
    audio.showingTrackInfo = true;
    audio.clearTrackInfoTask();
    audio.showDialog(2);
  }
}
