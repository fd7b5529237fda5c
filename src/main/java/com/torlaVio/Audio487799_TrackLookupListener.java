package com.torlaVio;

final class Audio487799_TrackLookupListener
	implements LookupListener
{

	@Override
	public final void onLookupResult(LookupResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String uri, int code)
	{
		// Only a stream without a status page keeps its uri as lastBadHtml. Other codes are ignored.
		if(code == ERROR_NOT_STATUS_PAGE || code == ERROR_NO_STATUS_PAGE)
			activity.lastBadHtml = uri;
	}

	final Audio487799 activity;
	final AudioItem item;

	Audio487799_TrackLookupListener(Audio487799 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
