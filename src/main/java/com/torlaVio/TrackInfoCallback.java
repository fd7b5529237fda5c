package com.torlaVio;

final class TrackInfoCallback
implements TrackInfoListener
{

    TrackInfoCallback(Audio487794 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio487794 activity;

    @Override
    public final void onTrackInfo(TagInfo info)
    {
        // The track fields are filled before showDialog(2) so the dialog shows them. A null
        // info leaves artist, album and year empty. Title and description always come from
        // the item.
        activity.removeDialog(3);
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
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

     final AudioItem item;
}
