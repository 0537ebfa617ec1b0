package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_1601105399_23ca61a334$19 implements Runnable {

    final Audioplayer_1601105399_23ca61a334 outer;
    
    Audioplayer_1601105399_23ca61a334$19(Audioplayer_1601105399_23ca61a334 playlistView) {
    	outer = playlistView;
    } 
    
    @Override
	public final void run() {
        
        // Dialog 3 is removed first, then a long toast reports that the track info could not be
        // fetched.
        outer.removeDialog(3);
        Toast errorInfoToast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        errorInfoToast.show();
	}

}
