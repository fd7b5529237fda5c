package com.torlaVio;

final class TrackLookupListener
implements com.torlaVio.LookupListener
{

    TrackLookupListener(Audio487794 audio487794, AudioItem audioitem)
    {
        this.activity = audio487794;
        this.item = audioitem;
    }

    final Audio487794 activity;

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        activity.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Keeps the message only for error codes -3 and -1. Any other code leaves the activity
        // untouched.
        if(code == -3 || code == -1)
            activity.lastBadHtml = message;
    }

     final AudioItem item;
}
