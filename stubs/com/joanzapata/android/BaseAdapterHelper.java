/*
 * Stand-in for the base-adapter-helper library's BaseAdapterHelper: holds one row's view and
 * sets its children by id.
 */
package com.joanzapata.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseAdapterHelper {

    private final View view;

    private BaseAdapterHelper(View view) {
        this.view = view;
        view.setTag(this);
    }

    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutResId) {
        if (convertView == null)
            return new BaseAdapterHelper(LayoutInflater.from(context).inflate(layoutResId, parent, false));
        return (BaseAdapterHelper) convertView.getTag();
    }

    public View getView() {
        return view;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        // Searches the row on every call, while the library keeps each view it finds in a cache on
        // the helper.
        return (V) view.findViewById(viewId);
    }

    public BaseAdapterHelper setText(int viewId, String value) {
        TextView textView = getView(viewId);
        textView.setText(value);
        return this;
    }

    public BaseAdapterHelper setTypeface(Typeface typeface, int... viewIds) {
        for (int viewId : viewIds) {
            TextView textView = getView(viewId);
            textView.setTypeface(typeface);
        }
        return this;
    }
}
