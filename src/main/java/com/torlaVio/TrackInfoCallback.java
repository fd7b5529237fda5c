package com.torlaVio;

final class TrackInfoCallback
implements com.torlaVio.TrackInfoListener
{

    TrackInfoCallback(Audio487794 audio487794, AudioItem audioitem)
    {
        this.activity = audio487794;
        this.item = audioitem;
    }

    final Audio487794 activity;

    @Override
    public final void onTrackInfo(TagInfo trackinfo)
    {
        // The track fields are filled before showDialog(2) so the dialog shows them. A null
        // trackinfo leaves artist, album and year empty. Title and description always come from
        // the item.
        activity.removeDialog(3);
        activity.cancelRetrievingTrackInfoNotification();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.displayNotificationForTrackInfo();
        activity.showingTrackInfo = true;
        activity.showNotificationForMediaplayerAccess();
        
        activity.showDialog(2);
    }    

     final AudioItem item;
}
