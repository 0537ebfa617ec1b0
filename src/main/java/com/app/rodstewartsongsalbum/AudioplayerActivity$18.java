package com.app.rodstewartsongsalbum;

final class AudioplayerActivity$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackLoading();
        activity.cancelTrackLoadTimer();
        // This fills the same fields as the info callback with null info. Here the timer is
        // cancelled before the fields are set rather than after.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackNotes = "";
        activity.trackDescription = item.description;
        activity.removeInfoDialog();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
