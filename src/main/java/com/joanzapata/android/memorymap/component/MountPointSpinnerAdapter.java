/*
 * Lists the mount points in an action bar spinner. ArrayAdapter builds or recycles each row from
 * the Sherlock spinner layouts. The row's text is then overwritten with the mount point's title
 * instead of the toString that ArrayAdapter would show.
 */
package com.joanzapata.android.memorymap.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.android.memorymap.utils.MountPoint;
import com.jzap.memorymap.R;

import java.util.List;

/**
 * Action bar list of the mount points, each shown by its title.
 */
public class MountPointSpinnerAdapter extends ArrayAdapter<MountPoint> {

    public MountPointSpinnerAdapter(Context context, List<MountPoint> mountPoints) {
        // The closed spinner uses this layout. The open drop-down list uses the one set on the
        // next line.
        super(context, R.layout.sherlock_spinner_item, mountPoints);
        setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showTitle(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showTitle(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * ArrayAdapter given only a layout needs that layout's root to be a TextView, so this cast
     * matches it. The title is set after super so it replaces the default text.
     */
    private View showTitle(View view, int position) {
        ((TextView) view).setText(getItem(position).getTitle());
        return view;
    }
}
