package com.app.rodstewartsongsalbum;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1601105484_5fd3d35927 player;
    final AudioItem item;
    TrackInfoListener(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Both branches take the title and duration from the item. Only artist, album and genre come
     * from info, and lyrics are always cleared.
     */
    @Override
    public final void onTrackInfo(ItemInfo info) {
        player.removeDialog(3);
        player.stopTrackLoading();
        if (info != null) {
            player.itemTitle = item.title;
            player.artist = info.artist;
            player.album = info.album;
            player.genre = info.genre;
            player.lyrics = "";
            player.duration = item.duration;
        }
        else {
            player.itemTitle = item.title;
            player.artist = "";
            player.album = "";
            player.genre = "";
            player.lyrics = "";
            player.duration = item.duration;
        }
        player.removeInfoDialog();
        // Set after removeInfoDialog and before dialog 2 is shown.
        player.infoLoaded = true;
        player.cancelTrackLoadTimer();
        player.showDialog(2);
    }
}
