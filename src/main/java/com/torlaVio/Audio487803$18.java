package com.torlaVio;

final class Audio487803$18
  implements Runnable
{
  final Audio487803 audio;
  final AudioItem item;
  
  Audio487803$18(Audio487803 paramAudio487803, AudioItem paramAudioItem)
  {
    audio = paramAudio487803;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and description, with the other fields blank.
    audio.removeDialog(3);
    audio.clearTrackInfoItem();
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    // Same end state as the track info callback, with no fetched details.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
