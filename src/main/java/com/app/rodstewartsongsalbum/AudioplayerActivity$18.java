package com.app.rodstewartsongsalbum;

final class AudioplayerActivity$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        // This fills the same fields as the info callback with null info. Here access$5500 is
        // called before the fields are set rather than after.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackNotes = "";
        activity.trackDescription = item.description;
        AudioplayerActivity.access$5100(activity);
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
