/*
 * A Runnable that dismisses dialog 3 on the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1601105090_cd3b1cf58b owner;

    TrackInfoErrorToast(final Audioplayer_1601105090_cd3b1cf58b activity) {
        owner = activity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
