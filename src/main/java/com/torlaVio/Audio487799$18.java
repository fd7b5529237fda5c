package com.torlaVio;

final class Audio487799$18
	implements Runnable
{

	@Override
	public final void run()
	{
		// This is the same as the lookup result handler but with no track info, so every field
		// except title and description is blank.
		outer.removeDialog(3);
		outer.clearImageBitmap();
		outer.clearBytesBitmap();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.saveLatestTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio487799 outer;
	final AudioItem item;

	Audio487799$18(Audio487799 audio487799, AudioItem audioitem)
	{
		outer = audio487799;
		item = audioitem;
	}
}
