/*
 * The counter starts at 1000 and increments before returning, so the first code is 1001;
 * AtomicInteger stops concurrent callers getting the same code.
 */
package com.privorix.lebih.asyik;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one per call. */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger( 1000 );

    private RequestCodes()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
