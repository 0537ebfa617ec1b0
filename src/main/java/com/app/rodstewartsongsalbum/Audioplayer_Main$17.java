package com.app.rodstewartsongsalbum;

final class Audioplayer_Main$17
        implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Audioplayer_Main  owner;

    Audioplayer_Main$17(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
    {
        owner = audioplayerMain;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(final ItemInfo result)
    {
        owner.removeDialog(3);
        owner.stopTrackLoading();
        owner.trackTitle = audioItem.title;
        // A null result blanks artist, album and genre, so no null value reaches the info dialog.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackGenre = result.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // The comment is cleared whether or not info arrived.
        owner.trackComment = "";
        owner.trackLocation = audioItem.location;
        owner.removeInfoDialog();
        // Set before the dialog is shown.
        owner.trackInfoShown = true;
        owner.cancelTrackLoadTimer();
        owner.showDialog(2);
    }
}
