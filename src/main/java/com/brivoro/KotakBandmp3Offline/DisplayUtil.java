package com.brivoro.KotakBandmp3Offline;

import android.content.Context;

public class DisplayUtil {

    /**
     * True when the screen's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int screenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
