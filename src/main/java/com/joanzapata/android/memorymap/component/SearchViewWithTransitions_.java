/*
 * Makes SearchViewWithTransitions usable. In the constructor it takes the PaidOps instance from
 * PaidOps_.getInstance_. After inflating the layout exactly once, it binds the child views and
 * connects item clicks on the list to onItemClicked. It then calls the PaidOps hook and finally
 * init, which needs the bound list and text views.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.android.memorymap.PaidOps_;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.jzap.memorymap.R;

public final class SearchViewWithTransitions_ extends SearchViewWithTransitions {

    private Context context_;
    private boolean mAlreadyInflated_ = false;

    public SearchViewWithTransitions_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        // Assigned during construction, before inflation, so it is set before afterSetContentView_
        // uses it.
        paidOps = PaidOps_.getInstance_(context_);
    }

    private void afterSetContentView_() {
        noMatchText = ((TextView) findViewById(R.id.noMatchText));
        noMatch = findViewById(R.id.noMatch);
        list = ((ListView) findViewById(R.id.list));
        background = findViewById(R.id.background);
        {
            // Each click position is mapped to the adapter's FileNode at that position. Without a
            // list view in the layout, no listener is attached.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.list));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                        SearchViewWithTransitions_.this.onItemClicked(((FileNode) adapter.getAdapter().
                                getItem(pos)));
                    }
                });
            }
        }
        ((PaidOps_) paidOps).afterSetContentView_();
        // Runs last, because init sets the adapter and width on the list bound above.
        init();
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating twice when build() and the normal inflation path both reach
        // onFinishInflate.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.view_search, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Used to create the panel from code, where onFinishInflate must be called by hand.
     */
    public static SearchViewWithTransitions build(Context context, AttributeSet attrs) {
        SearchViewWithTransitions_ instance = new SearchViewWithTransitions_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
