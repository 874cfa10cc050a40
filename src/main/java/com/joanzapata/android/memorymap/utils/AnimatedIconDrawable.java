/*
 * An icon drawable that can animate by stretching vertically from flat to full height. animate
 * starts a 0-to-1 value animator and reposts a per-frame runnable on the given view. That runnable
 * copies the value into scale and invalidates, and draw scales the canvas by it.
 */
package com.joanzapata.android.memorymap.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class AnimatedIconDrawable extends IconDrawable {

    public static final int ANIMATION_DURATION_MS = 300;

    /**
     * Starts at 1, so before animate is called the icon draws at full size.
     */
    private float scale = 1;

    public AnimatedIconDrawable(Context context, Iconify.IconValue icon) {
        super(context, icon);
    }

    @Override
    public void draw(Canvas canvas) {
        // At full scale the canvas is drawn untouched, with no save or restore.
        if (scale >= 1) {
            super.draw(canvas);
            return;
        }
        canvas.save();
        float minScale = 0;
        float maxScale = 1;
        // This reduces to scaleFactor = scale: with scale 0.25, 0 - 0.25 * (0 - 1) = 0.25.
        float scaleFactor = minScale - scale * (minScale - maxScale);
        float y = getBounds().height() / 2f;
        // The vertical scale is around the bounds' middle line, so the icon grows out from the
        // center both up and down.
        canvas.scale(1, scaleFactor, 0, y);
        super.draw(canvas);
        canvas.restore();
    }

    public void animate(final View referenceView) {
        // The value runs from 0 to 1 over 300 ms with ease-in and ease-out.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        ViewCompat.postOnAnimation(referenceView, new Runnable() {
            @Override
            public void run() {
                scale = (Float) animator.getAnimatedValue();
                invalidateSelf();
                // Reposts on each animation frame until the animator reports exactly 1, after
                // which draw takes the full-size path.
                if (scale != 1)
                    ViewCompat.postOnAnimation(referenceView, this);
            }
        });
    }

    @Override
    public AnimatedIconDrawable colorRes(int colorRes) {
        // The cast keeps chained builder calls typed as this class.
        return (AnimatedIconDrawable) super.colorRes(colorRes);
    }

    @Override
    public AnimatedIconDrawable actionBarSize() {
        return (AnimatedIconDrawable) super.actionBarSize();
    }
}
