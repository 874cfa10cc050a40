/*
 * A leaf with no backing file that stands for the free space on a root node's volume. It shows a
 * localized label and is never clickable.
 */
package com.joanzapata.android.memorymap.service.model;

import android.content.Context;

import com.jzap.memorymap.R;

public class FreeSpaceNode extends FileNode {

    private FreeSpaceNode(Context context, long size) {
        super(context, null, size, 1);
    }

    public static FreeSpaceNode fromParent(FileNode rootNode) {
        // The size is whatever File.getFreeSpace reports for the root's file, and the depth is
        // fixed at 1.
        return new FreeSpaceNode(rootNode.context, rootNode.getFile().getFreeSpace());
    }

    @Override
    public String getName() {
        return context.getString(R.string.free_space);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isFreeSpace() {
        return true;
    }
}
