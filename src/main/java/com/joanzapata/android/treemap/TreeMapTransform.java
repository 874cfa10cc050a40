/*
 * Holds the pan offset and zoom scale of the treemap viewport and clamps them so content always
 * covers the view: scale stays at least 1, and x stays within 0 to maxX*scale-maxX (likewise y).
 * Moves that push past a limit can pull the matching EdgeEffectCompat by the overshoot as a
 * fraction of the view size, and the renderer draws those effects. setBounds should run before any
 * move, because the clamps and pull fractions use maxX and maxY. Scale changes are announced to
 * the listener only when the scaling flag goes from true to false.
 */
package com.joanzapata.android.treemap;

import android.content.Context;
import android.support.v4.widget.EdgeEffectCompat;

public class TreeMapTransform {

    // Scaling flag
    private boolean isScaling;

    interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }

    /* Scale and translation values */
    private float scale = 1, x = 0, y = 0;
    /**
     * Viewport size in pixels; it sets the pan range and the divisor for edge pull distances.
     */
    private int maxX, maxY;
    private OnScaleChangedListener onScaleChangedListener;

    /* Edge effects */
    private final EdgeEffectCompat leftEdgeEffect;
    private final EdgeEffectCompat topEdgeEffect;
    private final EdgeEffectCompat rightEdgeEffect;
    private final EdgeEffectCompat bottomEdgeEffect;

    public TreeMapTransform(Context context) {
        leftEdgeEffect = new EdgeEffectCompat(context);
        topEdgeEffect = new EdgeEffectCompat(context);
        rightEdgeEffect = new EdgeEffectCompat(context);
        bottomEdgeEffect = new EdgeEffectCompat(context);
    }

    public void restart() {
        xy(0, 0);
        scale = 1;
    }

    public void setBounds(int maxX, int maxY) {
        this.maxX = maxX;
        this.maxY = maxY;
        // The left and right effects get swapped dimensions because the renderer draws them
        // rotated 90 degrees.
        leftEdgeEffect.setSize(maxY, maxX);
        topEdgeEffect.setSize(maxX, maxY);
        rightEdgeEffect.setSize(maxY, maxX);
        bottomEdgeEffect.setSize(maxX, maxY);
    }

    public void scaleNoEdge(float scale) {
        scale(scale, false);
    }

    private void scale(float scale, boolean edgeEffect) {
        // Values below 1 are clamped to 1, and the position is then re-clamped to the new range.
        this.scale = (scale < 1 ? 1 : scale);
        if (edgeEffect)
            xy(x, y);
        else
            xyNoEdge(x, y);
    }

    public void scaleCentered(float newScale, float centerX, float centerY) {
        dScaleCentered(newScale / scale, centerX, centerY);
    }

    /**
     * Keeps the content point under (centerX, centerY) fixed. Example: x=0, scale going from 1 to
     * 2, centerX=100 gives x=100.
     */
    public void dScaleCentered(float dscale, float centerX, float centerY) {
        float lastScale = scale;
        scale *= dscale;
        if (scale < 1)
            scale = 1;
        float dzoom = scale / lastScale;
        x(x * dzoom + (-centerX + centerX * dzoom));
        y(y * dzoom + (-centerY + centerY * dzoom));
    }

    public void x(float x) {
        x(x, true);
    }

    private void y(float y) {
        y(y, true);
    }

    /**
     * Example: maxX=400 at scale 2 allows 0..400; x=-40 pulls the left effect by 0.1 and then sets
     * x to 0.
     */
    private void x(float x, boolean edgeEffet) {
        this.x = x;
        float maxX2 = maxX * scale - maxX;
        if (this.x < 0) {
            if (edgeEffet)
                leftEdgeEffect.onPull(-x / maxX);
            this.x = 0;
        } else if (this.x > maxX2) {
            if (edgeEffet)
                rightEdgeEffect.onPull((x - maxX2) / maxX);
            this.x = maxX2;
        }
    }

    private void y(float y, boolean edgeEffet) {
        this.y = y;
        float maxY2 = maxY * scale - maxY;
        if (this.y < 0) {
            if (edgeEffet)
                topEdgeEffect.onPull(-y / maxY);
            this.y = 0;
        } else if (this.y > maxY2) {
            if (edgeEffet)
                bottomEdgeEffect.onPull((y - maxY2) / maxY);
            this.y = maxY2;
        }
    }

    public float getScale() { return scale; }

    public float getX() { return x; }

    public float getY() { return y; }

    public void dx(float dx) { x(x + dx); }

    public void dy(float dy) { y(y + dy); }

    public void dxy(float dx, float dy) {
        dx(dx);
        dy(dy);
    }

    public void xy(float x, float y) {
        x(x);
        y(y);
    }

    public void xyNoEdge(float x, float y) {
        x(x, false);
        y(y, false);
    }

    public EdgeEffectCompat getLeftEdgeEffect() {
        return leftEdgeEffect;
    }

    public EdgeEffectCompat getTopEdgeEffect() {
        return topEdgeEffect;
    }

    public EdgeEffectCompat getRightEdgeEffect() {
        return rightEdgeEffect;
    }

    public EdgeEffectCompat getBottomEdgeEffect() {
        return bottomEdgeEffect;
    }

    /**
     * Scaling flag
     */
    public boolean isScaling() {
        return isScaling;
    }

    /**
     * The listener is called only on a change from true to false, with the current scale.
     */
    public void setScaling(boolean newValue) {
        boolean oldValue = isScaling;
        isScaling = newValue;
        if (oldValue != newValue && !newValue)
            onScaleChangedListener.onScaleChanged(scale);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        this.onScaleChangedListener = onScaleChangedListener;
    }
}
