package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class Audioplayer_1601105166_07553a994f$19
    implements Runnable
{

    final Audioplayer_1601105166_07553a994f this$0;

    Audioplayer_1601105166_07553a994f$19(Audioplayer_1601105166_07553a994f activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. No track fields are changed on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
