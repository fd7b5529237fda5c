package com.torlaVio;

final class TrackLookupListener
implements LookupListener
{

    TrackLookupListener(Audio487794 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio487794 activity;

    @Override
    public final void onLookupResult(LookupResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String uri, int code)
    {
        // Keeps the uri only for a stream without a status page. Any other code leaves the activity
        // untouched.
        if(code == ERROR_NOT_STATUS_PAGE || code == ERROR_NO_STATUS_PAGE)
            activity.lastBadHtml = uri;
    }

     final AudioItem item;
}
