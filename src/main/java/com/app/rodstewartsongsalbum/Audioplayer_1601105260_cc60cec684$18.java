package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105260_cc60cec684$18 implements Runnable {
    final Audioplayer_1601105260_cc60cec684 player;
    final AudioItem item;

    Audioplayer_1601105260_cc60cec684$18(Audioplayer_1601105260_cc60cec684 outer,
                                                  AudioItem i) {
        player = outer;
        item = i;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackLoading();
        player.cancelTrackLoadTimer();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.removeInfoDialog();
        player.trackInfoRequested = true;
        player.showDialog(2);
    }
}
