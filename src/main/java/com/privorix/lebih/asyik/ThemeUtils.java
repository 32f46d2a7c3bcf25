/*
 * Static helpers that read theme attributes, through a one-entry TypedArray for colours or a
 * TypedValue for resource ids; getSecondaryTextColor mixes a colour with the theme background.
 */
package com.privorix.lebih.asyik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme or from a theme overlay. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour a theme attribute holds, or 0. */
    public static int resolveColor( Context context, int attr )
    {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        int color = a.getColor( 0, 0 );
        // Recycled straight after reading because TypedArrays are pooled; it must not be used
        // afterwards.
        a.recycle();
        return color;
    }

    /** The resource a theme attribute refers to, or 0 when it is unset. */
    public static int resolveResourceId( Context context, int attr )
    {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final resource; false means the theme
        // lacks the attribute.
        return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
    }

    /** The context with a theme (e.g. the toolbar theme) laid over its own. */
    public static Context obtainToolbarStyle( Context context, int themeRes )
    {
        return new ContextThemeWrapper( context, themeRes );
    }

    /** The theme's primary text colour. */
    public static int getTextColor( Context themed )
    {
        return resolveColor( themed, android.R.attr.textColorPrimary );
    }

    /** A secondary colour for the text colour: blended half way into the theme's background. */
    public static int getSecondaryTextColor( Context themed, int color )
    {
        TypedArray a = themed.obtainStyledAttributes( new int[] { android.R.attr.colorBackground } );
        int background = a.getColor( 0, Color.TRANSPARENT );
        a.recycle();
        // Each channel is averaged and truncated: a white background 0xFFFFFFFF with black text
        // 0xFF000000 gives 0xFF7F7F7F.
        return ColorUtils.blendARGB( background, color, 0.5f );
    }
}
