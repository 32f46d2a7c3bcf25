package com.privorix.lebih.asyik;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
 */
final class Audio445611$19 implements Runnable {
    final Audio445611 outer;
    
    Audio445611$19(Audio445611 audio2) {
        this.outer = audio2;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
