package com.app.rodstewartsongsalbum;

final class TrackLoaderListener implements TrackLoader.LoadListener {
    final Audioplayer_1601105484_5fd3d35927 player;
    final AudioItem item;
    TrackLoaderListener(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        player.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message on the player. Every other error code is ignored
        // here.
        if (code == -3 || code == -1) {
            player.errorMessage = message;
        }
    }
}
