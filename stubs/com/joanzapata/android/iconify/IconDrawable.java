/*
 * Stand-in for Iconify's IconDrawable: draws one icon glyph of the icon font, centred in its
 * bounds, in the colour and size that the builder calls set.
 */
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

public class IconDrawable extends Drawable {

    public static final int ACTION_BAR_HEIGHT_DP = 32;

    private final Context context;
    private final String glyph;
    private final TextPaint paint;
    private int size = -1;

    public IconDrawable(Context context, Iconify.IconValue icon) {
        this.context = context;
        this.glyph = String.valueOf(icon.character);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Iconify.getTypeface(context));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public IconDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public IconDrawable colorRes(int colorRes) {
        return color(context.getResources().getColor(colorRes));
    }

    public IconDrawable actionBarSize() {
        return sizePx((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ACTION_BAR_HEIGHT_DP, context.getResources().getDisplayMetrics()));
    }

    /**
     * Sizes can be set only here and through actionBarSize; the library also offers sizeDp and
     * sizeRes.
     */
    public IconDrawable sizePx(int size) {
        this.size = size;
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        Rect glyphBounds = new Rect();
        paint.getTextBounds(glyph, 0, 1, glyphBounds);
        float baseline = bounds.exactCenterY() - glyphBounds.exactCenterY();
        canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
