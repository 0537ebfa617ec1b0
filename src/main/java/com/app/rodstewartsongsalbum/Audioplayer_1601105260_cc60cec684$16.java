package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105260_cc60cec684$16 implements TrackLoader.LoadListener {
    final Audioplayer_1601105260_cc60cec684 player;
    final AudioItem item;

    Audioplayer_1601105260_cc60cec684$16(Audioplayer_1601105260_cc60cec684 outer,
                                                  AudioItem i) {
        player = outer;
        item = i;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        player.handleLoadResult(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message; any other error code is dropped without effect.
        if (i == -3 || i == -1) {
            player.lastErrorMessage = s;
        }
    }
}
