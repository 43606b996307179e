package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers.
 */
public final class DisplayUtils
{
    /** True on large and extra large screens. */
    public static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
