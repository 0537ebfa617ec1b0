package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105166_07553a994f$17
    implements TrackInfoCallback
{

    final Audioplayer_1601105166_07553a994f this$0;
    final AudioItem val$item;

    Audioplayer_1601105166_07553a994f$17(Audioplayer_1601105166_07553a994f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(ItemInfo iteminfo)
    {
        this$0.removeDialog(3);
        this$0.stopTrackLoading();
        this$0.trackTitle = val$item.title;
        if (iteminfo != null)
        {
            this$0.trackArtist = iteminfo.artist;
            this$0.trackAlbum = iteminfo.album;
            this$0.trackGenre = iteminfo.genre;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.removeInfoDialog();
        this$0.trackInfoLoaded = true;
        this$0.cancelTrackLoadTimer();
        this$0.showDialog(2);
    }
}
