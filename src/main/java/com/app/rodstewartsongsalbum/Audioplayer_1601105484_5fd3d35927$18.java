package com.app.rodstewartsongsalbum;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1601105484_5fd3d35927 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackLoading();
        player.cancelTrackLoadTimer();
        player.itemTitle = item.title;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.lyrics = "";
        player.duration = item.duration;
        player.removeInfoDialog();
        player.infoLoaded = true;
        player.showDialog(2);
    }
}
