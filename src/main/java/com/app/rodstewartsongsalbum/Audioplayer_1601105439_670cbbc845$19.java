package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_1601105439_670cbbc845$19 implements java.lang.Runnable {

	final Audioplayer_1601105439_670cbbc845 this$0;
	Audioplayer_1601105439_670cbbc845$19(Audioplayer_1601105439_670cbbc845 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress
		this$0.removeDialog(3);
	    // No info dialog follows; the failure is reported only by this long toast.
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
