package com.torlaVio;

final class Audio487799$16
	implements LookupListener
{

	@Override
	public final void onLookupResult(LookupResult lookupresult)
	{
		outer.showTrackInfo(item, lookupresult);
	}

	@Override
	public final void onLookupError(String s, int i)
	{
		// Only status codes -3 and -1 keep the string as lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	final Audio487799 outer;
	final AudioItem item;

	Audio487799$16(Audio487799 audio487799, AudioItem audioitem)
	{
		outer = audio487799;
		item = audioitem;
	}
}
