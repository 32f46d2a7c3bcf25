/*
 * Runnable for one failure case: it removes dialog 3 from the owner, then shows a long toast
 * saying track info is unavailable.
 */
package com.privorix.lebih.asyik;

import android.widget.Toast;

final class Audio445609ErrorRunnable
    implements Runnable
{
    private final Audio445609 owner;

    Audio445609ErrorRunnable(Audio445609 owner) {
        this.owner = owner;
    }

    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
