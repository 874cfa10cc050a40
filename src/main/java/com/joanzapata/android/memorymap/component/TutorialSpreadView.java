/*
 * Tutorial overlay that fades its content in once its views are bound, and on request fades out
 * and detaches itself. afterViews needs parent, spreadTitle and spreadDescription already set.
 * fadeOut needs the view to sit inside a ViewGroup when its animation ends.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.memorymap.utils.OnAnimatonEndListener;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

@EViewGroup(R.layout.tutorial_spread)
public class TutorialSpreadView extends LinearLayout {
	
	@ViewById protected TextView spreadDescription;
	@ViewById protected TextView spreadTitle;
	@ViewById protected View parent;
	
	/**
	 * Durations and delay are in milliseconds, as ObjectAnimator expects.
	 */
	public static final int ANIMATION_DURATION_IN = 500;
	public static final int ANIMATION_DURATION_OUT = 200;
	public static final int START_DELAY = 200;
	
	public TutorialSpreadView(Context context) {
		super(context);
	}
	
	@AfterViews
	protected void afterViews() {
		// Starts fully transparent so the content does not show before the fade-in below begins.
		Utils.setAlphaZeroCompat(parent);
		
		Typeface regular = Utils.getCondensedRegularTypeface(getContext());
		Typeface slab = Utils.getCondensedRegularTypeface(getContext());
		
		spreadDescription.setTypeface(regular);
		spreadTitle.setTypeface(slab);
		
		ObjectAnimator animator = ObjectAnimator.ofFloat(parent, "alpha", 0, 1)
				.setDuration(ANIMATION_DURATION_IN);
		// The fade-in waits 200 ms and then lasts 500 ms, so the content is fully opaque about 700
		// ms after afterViews.
		animator.setStartDelay(START_DELAY);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}
	
	public void fadeOut() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(parent, "alpha", 1, 0)
				.setDuration(ANIMATION_DURATION_OUT);
		
		// Removal waits for the 200 ms fade to end, and the cast assumes the current parent is a
		// ViewGroup.
		animator.addListener(new OnAnimatonEndListener() {
			public void onAnimationEnd(Animator animation) {
				((ViewGroup) getParent()).removeView(TutorialSpreadView.this);
			};
		});
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}
	
}
