/*
 * Builds a ready-to-use TutorialNavigationView: the constructor looks up the window manager, and
 * build() triggers a single onFinishInflate pass. That pass inflates tutorial_navigation into this
 * view, binds the children to the inherited fields and then runs afterViews().
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jzap.memorymap.R;

public final class TutorialNavigationView_ extends TutorialNavigationView {
	
	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public TutorialNavigationView_(Context context, MenuItem selectParentMenuItem, MenuItem selectChildMenuItem) {
		super(context, selectParentMenuItem, selectChildMenuItem);
		init_();
	}

	public static TutorialNavigationView build(Context context, MenuItem selectParentMenuItem, MenuItem selectChildMenuItem) {
		TutorialNavigationView_ instance = new TutorialNavigationView_(context, selectParentMenuItem, selectChildMenuItem);
		// Called here because a view created in code gets no inflate callback, so nothing else
		// would fill it.
		instance.onFinishInflate();
		return instance;
	}
	
	private void init_() {
		context_ = getContext();
		windowManager = ((WindowManager) context_.getSystemService(Context.WINDOW_SERVICE));
	}
	
	@Override
	public void onFinishInflate() {
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.tutorial_navigation, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	private void afterSetContentView_() {
		whiteStrip = findViewById(R.id.whiteStrip);
		detailDescription = (TextView) findViewById(R.id.detailDescription);
		parent = findViewById(R.id.parent);
		detailTitle = (TextView) findViewById(R.id.detailTitle);
		// Must stay after the lookups above, since afterViews uses these fields.
		afterViews();
	}

}
