package com.privorix.lebih.asyik;

import android.widget.Toast;

final class Audio445616$19
        implements Runnable
{
    final Audio445616 audio;

    Audio445616$19(Audio445616 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
