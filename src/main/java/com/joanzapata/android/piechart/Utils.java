/*
 * Converts scale-independent pixels to pixels using the display's scaled density, which includes
 * the font scale.
 */
package com.joanzapata.android.piechart;

import android.content.Context;

public class Utils {

    public static float spToPixels(Context context, int sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
