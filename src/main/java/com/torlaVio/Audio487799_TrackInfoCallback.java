/*
 * Takes the tags read for an item and fills the screen's track-info fields from them and from the
 * item's title and description. It then shows dialog 2, after dialog 3 is removed and the task is
 * cleared.
 */
package com.torlaVio;

final class Audio487799_TrackInfoCallback
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TagInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// If info is null, artist, album and year are blanked so that no earlier track's
		// values remain.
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
		// The shoutcast text is left blank whatever the tags hold.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}

	final Audio487799 activity;
	final AudioItem item;

	Audio487799_TrackInfoCallback(Audio487799 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
