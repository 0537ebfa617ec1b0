package com.app.rodstewartsongsalbum;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity audioplayeractivity)
    {
        activity = audioplayeractivity;
    }
}
