package com.joanzapata.android.treemap;

import android.graphics.RectF;

/**
 * Holds the drawing area of a node.
 */
class NodeArea {
    /**
     * Updated in place by setArea, which returns this so calls can be chained.
     */
    RectF area = new RectF();
    Node node;

    NodeArea(Node node) {
        this.node = node;
    }

    NodeArea setArea(float left, float top, float right, float bottom) {
        area.set(left, top, right, bottom);
        return this;
    }
}
