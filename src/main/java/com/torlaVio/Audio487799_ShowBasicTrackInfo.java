/*
 * Shows an item's title and description in dialog 2 with every tag field blanked, after removing
 * dialog 3 and clearing the screen's pending task and item.
 */
package com.torlaVio;

final class Audio487799_ShowBasicTrackInfo
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearTrackInfoItem();
		activity.trackInfoTitle = item.title;
		// Blanked so that no earlier track's tags stay beside this title.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio487799 activity;
	final AudioItem item;

	Audio487799_ShowBasicTrackInfo(Audio487799 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
