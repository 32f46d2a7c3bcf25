/*
 * Picks the string resource that names the app and turns it into text.
 */
package com.privorix.lebih.asyik;

import android.content.Context;

/** The app's name, as the screens put it into texts. */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string resource of the app's label. */
    public static int getFallbackTitleRes( Context context )
    {
        // A manifest label given as a plain string, or no label at all, leaves labelRes at 0, so
        // R.string.app_name is used.
        int res = context.getApplicationInfo().labelRes;
        return res != 0 ? res : R.string.app_name;
    }

    public static String getAppName( Context context, int titleRes )
    {
        return context.getString( titleRes );
    }
}
