package com.joanzapata.android.piechart;

import android.content.Context;
import android.content.res.Resources;

public class Utils {

    /**
     * Uses scaledDensity, so the user's font scale is included; 1 sp gives pixels per sp.
     */
    public static float spToPixels(Context context, int sp) {
        Resources r = context.getResources();
        float px = sp * r.getDisplayMetrics().scaledDensity;
        return px;
    }
}
