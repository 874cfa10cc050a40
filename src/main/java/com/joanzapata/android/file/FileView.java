package com.joanzapata.android.file;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.joanzapata.android.memorymap.utils.Utils;

import java.io.File;

/**
 * Shows a file on the info screen by its type, the extension of its name.
 */
public class FileView extends TextView {

    public FileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFile(File file) {
        setText(Utils.getExtension(file));
    }
}
