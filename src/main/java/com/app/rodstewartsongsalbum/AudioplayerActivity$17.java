package com.app.rodstewartsongsalbum;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(ItemInfo iteminfo)
    {
        activity.removeDialog(3);
        activity.stopTrackLoading();
        activity.trackTitle = item.title;
        // With no info, artist, album and genre are cleared, so no values from a previous track
        // are shown.
        if (iteminfo != null)
        {
            activity.trackArtist = iteminfo.artist;
            activity.trackAlbum = iteminfo.album;
            activity.trackGenre = iteminfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackNotes = "";
        activity.trackDescription = item.description;
        activity.removeInfoDialog();
        // This flag is set only after every track field has been filled, and before the dialog is
        // shown.
        activity.trackInfoReady = true;
        activity.cancelTrackLoadTimer();
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
