package com.belritra.mobile1.charting.utils;

import android.content.res.Resources;

/**
 * Unit helpers for the charts.
 */
public abstract class Utils {

    /**
     * dp to pixels at the screen's density.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
