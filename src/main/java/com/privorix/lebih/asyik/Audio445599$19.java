package com.privorix.lebih.asyik;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast. The track info fields keep their
 * previous values.
 */
final class Audio445599$19
    implements Runnable
{
    final Audio445599 activity;

    Audio445599$19(Audio445599 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
