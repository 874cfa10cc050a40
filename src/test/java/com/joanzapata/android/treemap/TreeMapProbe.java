package com.joanzapata.android.treemap;

import android.graphics.RectF;

import java.lang.reflect.Field;

/** Reads what the tree map keeps to itself: a node's laid-out bounds and the view's transform. */
public final class TreeMapProbe {

    private TreeMapProbe() {
    }

    public static RectF bounds(Node<?> node) {
        return node.bounds;
    }

    public static int bgColor(Node<?> node) {
        return node.bgColor;
    }

    public static TreeMapTransform transform(TreeMap<?> treeMap) throws Exception {
        Field field = TreeMap.class.getDeclaredField("treeMapTransform");
        field.setAccessible(true);
        return (TreeMapTransform) field.get(treeMap);
    }
}
