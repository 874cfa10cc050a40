/*
 * Defines the color schemes the tree map can use, each tied to a numeric id and to an adapter that
 * gives every FileNode a background and a foreground color. The id lets a stored int be turned
 * back into a mode through fromId, and the adapter is what the tree map asks for colors while it
 * draws. The schemes pick colors by leaf versus folder, by file type, by age or by nesting depth.
 */
package com.joanzapata.android.memorymap;

import android.graphics.Color;

import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.service.model.FreeSpaceNode;
import com.joanzapata.android.memorymap.utils.Utils;
import com.joanzapata.android.treemap.TreeMap.ColorModeAdapter;

import java.util.Date;

public enum ColorMode {

    /**
     * Leaves are white, and folders alternate between two greys by depth (depth 0 takes index 0,
     * depth 1 takes index 1), so nested levels stand out from each other.
     */
    DEFAULT(0, new ColorModeAdapter<FileNode>() {
        @Override
        public int getBgColor(FileNode item) {
            if (item.isLeaf()) return Color.WHITE;
            // DEFAULT_COLORS is initialised after the enum constants, so it can only be read when
            // a method is called, never in an adapter's constructor or initializer.
            return DEFAULT_COLORS[item.getDepth() % DEFAULT_COLORS.length];
        }

        @Override
        public int getFgColor(FileNode item) {
            if (item.isLeaf()) return 0xFF8C8989;
            return 0xFF757272;
        }
    }),

    TYPE(1, new ColorModeAdapter<FileNode>() {
        @Override
        public int getBgColor(FileNode item) {
            // Free space and an empty folder have no file type.
            if (item.getFileType() == null) return 0xFFeeeeee;
            // Even depths use the type's first color and odd depths its second, so a folder and
            // its child folder of the same type differ.
            return item.getDepth() % 2 == 0 ? item.getFileType().color1 : item.getFileType().color2;
        }

        @Override
        public int getFgColor(FileNode item) {
            if (item instanceof FreeSpaceNode) return 0xFF999999;
            // The text color is the background darkened by half, which keeps it in the same hue.
            return Utils.darken(getBgColor(item), 0.5f);
        }
    }),

    DATE(2, new ColorModeAdapter<FileNode>() {
        // 1000*60*60*24 = 86,400,000 fits in an int. The steps are 7, 30, 180 and 365 days, with
        // Long.MAX_VALUE as a catch-all.
        public final static long ONE_DAY = 1000 * 60 * 60 * 24;
        final long[] STEPS = {ONE_DAY * 7, ONE_DAY * 30, ONE_DAY * 30 * 6, ONE_DAY * 365, Long.MAX_VALUE};
        final int[] COLORS_BG = {0xFF8498B8, 0xFF9DB2D1, 0xFFC7D5EB, 0xFFFFF5E5, 0xFFFFCFCF};

        private long now;

        {
            // The clock is read once, when the adapter is created with the enum, so ages are
            // measured against that moment rather than the time of each call.
            now = new Date().getTime();
        }

        @Override
        public int getBgColor(FileNode item) {
            int c;
            if (item instanceof FreeSpaceNode) {
                c = COLORS_BG[0];
            } else {
                int index = 0;
                long elapsed = (now - item.getLastModified());
                while (index < STEPS.length && elapsed >= STEPS[index]) index++;
                // Odd depths take the band color darkened to 0.9 so that nested folders in the
                // same age band stay distinct.
                c = item.getDepth() % 2 == 0 ? COLORS_BG[index]
                        : Utils.darken(COLORS_BG[index], 0.9f);
            }
            return c;
        }

        @Override
        public int getFgColor(FileNode item) {
            return Utils.darken(getBgColor(item), 0.5f);
        }
    }),

    HIGH_CONTRAST(3, new ColorModeAdapter<FileNode>() {
        final int[] COLORS = {Color.WHITE, Color.BLACK};
        final int LEAF_COLOR = 0xffbbbbbb;

        @Override
        public int getBgColor(FileNode item) {
            if (item.isLeaf()) {
                return LEAF_COLOR;
            }
            // Folders alternate white and black by depth, and their text takes the other color:
            // depth 0 is white on black text, depth 1 is black on white text.
            return COLORS[item.getDepth() % COLORS.length];
        }

        @Override
        public int getFgColor(FileNode item) {
            if (item.isLeaf()) {
                return COLORS[1];
            }
            return COLORS[(item.getDepth() + 1) % COLORS.length];
        }
    });



    private final static int[] DEFAULT_COLORS = {0xfff1f1f1, Utils.darken(0xffebebeb, 0.85f)};
    private int id;
    private final ColorModeAdapter<FileNode> colorModeAdapter;

    private ColorMode(int id, ColorModeAdapter<FileNode> colorModeAdapter) {
        this.id = id;
        this.colorModeAdapter = colorModeAdapter;
    }

    public ColorModeAdapter<FileNode> getColorModeAdapter() {
        return colorModeAdapter;
    }

    /**
     * Linear search over all modes; an id that matches no mode returns null, so callers must
     * handle that case.
     */
    public static ColorMode fromId(int id) {
        for (ColorMode mode : values()) {
            if (mode.id == id) return mode;
        }
        return null;
    }

}
