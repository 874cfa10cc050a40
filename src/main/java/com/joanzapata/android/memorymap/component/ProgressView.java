/*
 * Shows parsing progress as a percentage and fades itself out when hidden. While attached to a
 * window it is registered on the application bus, and each ParsingProgressEvent reveals both texts
 * and updates the percent. Any visibility other than VISIBLE is applied only after a fade of the
 * parent view. The @ViewById fields are filled and afterViews is run by the subclass once the
 * layout has been inflated.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.memorymap.MemoryMapApplication;
import com.joanzapata.android.memorymap.events.ParsingProgressEvent;
import com.joanzapata.android.memorymap.utils.OnAnimatonEndListener;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

@EViewGroup(R.layout.view_progress)
public class ProgressView extends LinearLayout {

    /**
     * Length in milliseconds of the fade that runs before the view is hidden.
     */
    private static final long ANIMATION_DURATION_OUT = 400;

    @ViewById protected TextView detailDescription;
    @ViewById protected TextView detailPercent;
    @ViewById protected View parent;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void afterViews() {
        Typeface tf = Utils.getTypeface(getContext());
        detailDescription.setTypeface(tf);
        detailPercent.setTypeface(tf);

        // Both texts stay hidden until the first progress event arrives.
        detailPercent.setVisibility(GONE);
        detailDescription.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so progress events are received only
        // while the view is attached.
        MemoryMapApplication.BUS.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MemoryMapApplication.BUS.unregister(this);
    }

    @UiThread
    public void onEvent(ParsingProgressEvent event) {
        detailPercent.setVisibility(VISIBLE);
        detailDescription.setVisibility(VISIBLE);
        // The cast truncates rather than rounds. Example: progress 0.427 gives 42.7, which is
        // shown as "42%".
        detailPercent.setText((int) (event.progress * 100) + "%");
    }

    @Override
    public void setVisibility(final int visibility) {
        // Showing takes effect at once. Hiding waits for the fade, so the view stays in its old
        // visibility state for the 400 ms of the animation.
        if(visibility == VISIBLE) {
            super.setVisibility(visibility);
        } else {

            ObjectAnimator anim = ObjectAnimator.ofFloat(parent, "alpha", 1, 0).setDuration(ANIMATION_DURATION_OUT);
            anim.addListener(new OnAnimatonEndListener(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The requested visibility is applied only at the end of the fade.
                    // Utils.restoreAlpha is then used on the parent, because the fade leaves its
                    // alpha at 0.
                    ProgressView.super.setVisibility(visibility);
                    Utils.restoreAlpha(parent);
                    // Clearing the text keeps a stale percentage from appearing when the view is
                    // shown again.
                    detailPercent.setText("");
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }
}
