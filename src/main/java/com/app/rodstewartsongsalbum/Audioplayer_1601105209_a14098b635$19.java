package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_1601105209_a14098b635$19 implements Runnable {
    Audioplayer_1601105209_a14098b635$19(Audioplayer_1601105209_a14098b635 audioplayer_1601105209_a14098b635) {
        this.this$0 = audioplayer_1601105209_a14098b635;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audioplayer_1601105209_a14098b635 this$0;
}
