/*
 * Holder that cannot be instantiated; getPlayerType ignores its context and always returns STREAM.
 */
package com.privorix.lebih.asyik;

import android.content.Context;

/** The player settings. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The app has one player type. */
    public static PlayerType getPlayerType( Context context )
    {
        return PlayerType.STREAM;
    }
}
