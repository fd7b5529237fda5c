package com.torlaVio;

final class Audio487799$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TagInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearImageBitmap();
		outer.trackInfoTitle = item.title;
		// If trackinfo is null, artist, album and year are blanked so that no earlier track's
		// values remain.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.saveLatestTrackInfo();
		outer.showingTrackInfo = true;
		outer.clearBytesBitmap();
		outer.showDialog(2);
	}

	final Audio487799 outer;
	final AudioItem item;

	Audio487799$17(Audio487799 audio487799, AudioItem audioitem)
	{
		outer = audio487799;
		item = audioitem;
	}
}
