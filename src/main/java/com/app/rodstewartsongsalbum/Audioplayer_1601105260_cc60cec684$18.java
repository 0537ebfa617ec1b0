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
        Audioplayer_1601105260_cc60cec684.access$5300(player);
        Audioplayer_1601105260_cc60cec684.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1601105260_cc60cec684.access$5100(player);
        player.trackInfoRequested = true;
        player.showDialog(2);
    }
}
