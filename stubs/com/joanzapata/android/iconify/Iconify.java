/*
 * Stand-in for the Iconify library, which no registry serves. Written from this app's calls: the
 * icons it names, drawn as glyphs of the icon font in assets (a copy of Debian's Font Awesome).
 */
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Typeface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Iconify {

    private static final String ICON_FONT = "fontawesome-webfont.ttf";

    private static final Pattern ICON_KEY = Pattern.compile("\\{(icon-[a-z_\\-]+)\\}");

    private static Typeface typeface;

    private Iconify() {
    }

    public enum IconValue {
        icon_tint('\uf043'),
        icon_check('\uf046'),
        icon_check_empty('\uf096'),
        icon_question_sign('\uf059'),
        icon_envelope('\uf0e0'),
        icon_star('\uf005'),
        icon_signout('\uf08b'),
        icon_shield('\uf132'),
        icon_search('\uf002'),
        icon_refresh('\uf021'),
        icon_ellipsis_vertical('\uf142'),
        icon_chevron_sign_up('\uf139'),
        icon_chevron_sign_down('\uf13a'),
        icon_trash('\uf014'),
        icon_sort_by_order_alt('\uf161'),
        icon_sort_by_alphabet('\uf15d'),
        icon_info('\uf129'),
        icon_share_alt('\uf064'),
        icon_file_alt('\uf016'),
        icon_folder_close('\uf07b');

        final char character;

        IconValue(char character) {
            this.character = character;
        }
    }

    static Typeface getTypeface(Context context) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ICON_FONT);
        return typeface;
    }

    /**
     * Replaces each {icon-name} key by its glyph; an unknown key is left as it is.
     */
    static String compute(CharSequence text) {
        Matcher matcher = ICON_KEY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).replace('-', '_');
            for (IconValue value : IconValue.values())
                if (value.name().equals(name))
                    matcher.appendReplacement(result, String.valueOf(value.character));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
