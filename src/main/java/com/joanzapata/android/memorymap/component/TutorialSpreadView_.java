/*
 * Creates a TutorialSpreadView from code: build() runs onFinishInflate once. That inflates
 * tutorial_spread into this view, binds parent, spreadTitle and spreadDescription, and calls
 * afterViews to start the fade-in.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.widget.TextView;

import com.jzap.memorymap.R;

public final class TutorialSpreadView_ extends TutorialSpreadView {
	
	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public TutorialSpreadView_(Context context) {
		super(context);
		init_();
	}

	public static TutorialSpreadView build(Context context) {
		TutorialSpreadView_ instance = new TutorialSpreadView_(context);
		instance.onFinishInflate();
		return instance;
	}
	
	private void init_() {
		context_ = getContext();
	}
	
	@Override
	public void onFinishInflate() {
		// Guarded so that another onFinishInflate call does not inflate the layout again,
		// duplicating children and restarting the fade-in.
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.tutorial_spread, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	private void afterSetContentView_() {
		parent = findViewById(R.id.parent);
		spreadDescription = (TextView) findViewById(R.id.spreadDescription);
		spreadTitle = (TextView) findViewById(R.id.spreadTitle);
		afterViews();
	}

}
