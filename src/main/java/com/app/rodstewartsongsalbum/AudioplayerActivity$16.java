package com.app.rodstewartsongsalbum;

final class AudioplayerActivity$16
    implements TrackLoader.LoadListener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        activity.handleLoadResult(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Codes -1 and -3 keep the message in lastErrorMessage. -2 and every other code are
        // ignored.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastErrorMessage = message;
            return;

        case -2: 
            return;
        }
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
