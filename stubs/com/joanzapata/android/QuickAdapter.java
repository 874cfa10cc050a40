/*
 * Stand-in for the base-adapter-helper library's QuickAdapter, which no registry serves: a list
 * adapter that inflates one layout per row and hands each item to convert().
 */
package com.joanzapata.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutResId;
    private final List<T> data = new ArrayList<T>();

    /**
     * Only this constructor exists, so the adapter starts empty; the library also has one that
     * takes a first list of items.
     */
    public QuickAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutResId);
        convert(helper, getItem(position));
        return helper.getView();
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);

    public void addAll(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
}
