package com.joanzapata.android.treemap;

import android.graphics.RectF;

/** Reads a node's laid-out bounds, in view coordinates at scale 1. */
public final class TreeMapProbe {

    private TreeMapProbe() {
    }

    public static RectF bounds(Node<?> node) {
        return node.bounds;
    }
}
