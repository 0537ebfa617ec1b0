package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105260_cc60cec684$17 implements TrackInfoCallback {
    final Audioplayer_1601105260_cc60cec684 player;
    final AudioItem item;

    Audioplayer_1601105260_cc60cec684$17(Audioplayer_1601105260_cc60cec684 outer,
                                                  AudioItem i) {
        player = outer;
        item = i;
    }

    @Override
    public final void onTrackInfo(ItemInfo iteminfo) {
        player.removeDialog(3);
        player.stopTrackLoading();
        player.infoTitle = item.title;
        if (iteminfo != null) {
            player.infoArtist = iteminfo.artist;
            player.infoAlbum = iteminfo.album;
            player.infoYear = iteminfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.removeInfoDialog();
        // The info fields are filled before showDialog(2) runs.
        player.trackInfoRequested = true;
        player.cancelTrackLoadTimer();
        player.showDialog(2);
    }
}
