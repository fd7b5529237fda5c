/*
 * Runnable that fills the activity's track-info fields from the item alone, setting artist, album,
 * year and shoutcast to empty strings, then shows dialog 2.
 */
package com.torlaVio;

final class ShowBasicTrackInfo
implements Runnable
{

    ShowBasicTrackInfo(Audio487794 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio487794 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoItem();
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before showDialog(2), so the dialog reads the
        // new values.
        activity.showDialog(2);
    }

     final AudioItem item;
}
