package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_1601105260_cc60cec684$19 implements Runnable {
    final Audioplayer_1601105260_cc60cec684 player;

    Audioplayer_1601105260_cc60cec684$19(Audioplayer_1601105260_cc60cec684 outer) {
        player = outer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
