package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of dialog 2.
 */
final class Audioplayer_1601105053_fac24fc105$19 implements Runnable
{
    final Audioplayer_1601105053_fac24fc105 owner;
    
    Audioplayer_1601105053_fac24fc105$19(final Audioplayer_1601105053_fac24fc105 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
