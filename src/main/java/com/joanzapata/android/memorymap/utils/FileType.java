/*
 * Sorts file extensions into display categories, each with a label resource, a base color and a
 * darker second color. colorEnumOf checks the extension against each category's list and falls
 * back to DATA.
 */
package com.joanzapata.android.memorymap.utils;

import com.jzap.memorymap.R;

public enum FileType {
    IMAGES(0xFFE8D0A9, R.string.label_image, "png", "jpg", "gif", "bmp", "svg", "jpeg"),
    VIDEOS(0xFFACD1E9, R.string.label_video, "avi", "mp4", "mov"),
    MUSIC(0xFFB7AFA3, R.string.label_music, "mp3", "wav", "m4a"),
    TEXT(0xFF6D929B, R.string.label_text, "txt", "pdf", "html", "xml"),
    /**
     * DATA lists no formats, so it is reached only as the fallback.
     */
    DATA(0xFFC1DAD6, R.string.label_data);

    public int label;
    public String[] formats;
    public int color1;
    public int color2;

    FileType(int color1, int label, String... formats) {
        this.label = label;
        this.formats = formats;
        this.color1 = color1;
        // The second color is the first darkened with factor 0.9.
        this.color2 = Utils.darken(color1, 0.9f);
    }

    /**
     * Case is ignored: "JPG" maps to IMAGES. A null format throws NullPointerException.
     */
    public static FileType colorEnumOf(String format) {
        // The first match in declaration order wins.
        for (FileType fileType : FileType.values())
            for (String oneFormat : fileType.formats)
                if (format.equalsIgnoreCase(oneFormat))
                    return fileType;
        return DATA;
    }
}
