/*
 * Holds one slice: its name, ratio label, fraction of the full circle and color, which
 * PieChartView reads directly.
 */
package com.joanzapata.android.piechart;

import android.graphics.Path;

public class PieEntry {
    String name, ratioLabel;
    int color;
    float ratio;
    Path path;

    public PieEntry(String name, String ratioLabel, float ratio, int color) {
        this.name = name;
        this.ratioLabel = ratioLabel;
        this.ratio = ratio;
        this.color = color;
    }
}
