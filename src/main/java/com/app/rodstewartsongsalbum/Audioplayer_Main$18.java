package com.app.rodstewartsongsalbum;

final class Audioplayer_Main$18
        implements Runnable
{
    final AudioItem audioItem;
    final Audioplayer_Main  owner;

    Audioplayer_Main$18(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
    {
        owner = audioplayerMain;
        audioItem = audioitem;
    }
    
    /**
     * Same fields as the item-info callback, but with no metadata. Only the title and location
     * come from the item, and the rest are blanked.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackLoading();
        owner.cancelTrackLoadTimer();
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = audioItem.location;
        owner.removeInfoDialog();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
