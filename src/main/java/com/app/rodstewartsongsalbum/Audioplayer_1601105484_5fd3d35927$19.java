package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1601105484_5fd3d35927 player;
    TrackInfoErrorRunnable(Audioplayer_1601105484_5fd3d35927 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
