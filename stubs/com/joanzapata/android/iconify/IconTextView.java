/*
 * Stand-in for Iconify's icon text view: a TextView in the icon font that shows each
 * {icon-name} key of its text as the icon's glyph.
 */
package com.joanzapata.android.iconify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            setTypeface(Iconify.getTypeface(context));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text == null ? null : Iconify.compute(text), type);
    }
}
