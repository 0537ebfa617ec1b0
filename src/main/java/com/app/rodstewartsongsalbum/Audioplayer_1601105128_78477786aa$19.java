package com.app.rodstewartsongsalbum;

/**
 * Closes dialog 3 and shows a toast. No track fields change and trackInfoLoaded is left as it was.
 */
final class Audioplayer_1601105128_78477786aa$19 implements java.lang.Runnable {
    final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity;

    Audioplayer_1601105128_78477786aa$19(final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        android.widget.Toast.makeText(this.activity, com.app.rodstewartsongsalbum.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
