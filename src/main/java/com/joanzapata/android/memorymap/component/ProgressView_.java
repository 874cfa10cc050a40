/*
 * Makes ProgressView usable. After inflating the layout exactly once, it binds the child views by
 * id and runs afterViews. It also overrides onEvent so that each progress event is handled inside
 * a Runnable posted to a Handler, rather than in the caller's stack.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.joanzapata.android.memorymap.events.ParsingProgressEvent;
import com.jzap.memorymap.R;

public final class ProgressView_ extends ProgressView {

    private Context context_;
    /**
     * Guards against inflating the layout twice, since both build() and the normal inflation path
     * call onFinishInflate.
     */
    private boolean mAlreadyInflated_ = false;

    public ProgressView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
    }

    private void afterSetContentView_() {
        // The fields must be bound before afterViews runs, because afterViews sets typefaces on
        // these views.
        detailDescription = ((TextView) findViewById(R.id.detailDescription));
        detailPercent = ((TextView) findViewById(R.id.detailPercent));
        parent = findViewById(R.id.parent);
        afterViews();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.view_progress, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Used to create the view from code. It calls onFinishInflate by hand because no XML inflater
     * will call it.
     */
    public static ProgressView build(Context context, AttributeSet attrs) {
        ProgressView_ instance = new ProgressView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Created while the view is being constructed, so it posts to the looper of the constructing
     * thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onEvent(final ParsingProgressEvent event) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions raised by the handler are logged and swallowed, so one bad event
                    // does not end the posted Runnable with a crash.
                    ProgressView_.super.onEvent(event);
                } catch (RuntimeException e) {
                    Log.e("ProgressView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
