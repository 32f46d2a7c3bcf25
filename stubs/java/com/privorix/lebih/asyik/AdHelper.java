package com.privorix.lebih.asyik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: it loads no ad and leaves the ad layout empty.
 * It is not part of the app's own code (see README, "Stand-ins").
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Would load a content ad into the layout; loads nothing. */
    public static void loadContentAd( Activity activity, LinearLayout adLayout )
    {
    }

    /** Would reset the ad state when a screen restarts; there is none. */
    public static void reset()
    {
    }
}
