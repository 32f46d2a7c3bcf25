/*
 * Runs a task over and over on the main looper: one Runnable calls the task and then posts itself
 * again 500 ms later, so the first run comes 500 ms after start. start clears any pending run
 * before posting, so calling it twice still leaves a single chain, and stop removes the pending
 * run.
 */
package com.privorix.lebih.asyik;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every 500 ms on the main thread between start() and stop(), e.g. to blink a view. */
public class BlinkController
{
    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final Runnable tick;

    public BlinkController( final Runnable task )
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed( this, 500 );
            }
        };
    }

    public void start()
    {
        handler.removeCallbacks( tick );
        handler.postDelayed( tick, 500 );
    }

    public void stop()
    {
        handler.removeCallbacks( tick );
    }
}
