package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_Main$19
        implements Runnable
{
    final Audioplayer_Main  owner;

    Audioplayer_Main$19(final Audioplayer_Main audioplayerMain)
    {
        owner = audioplayerMain;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
