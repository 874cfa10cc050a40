/*
 * Static helpers for an Android treemap UI: sp-to-pixel conversion, border width from a node's
 * bounds, font assets loaded once and cached in static fields, text spans that apply those fonts,
 * and small view, window and keyboard tweaks. The title and subtitle span builders take two of the
 * cached fonts and wrap them in one private span class. Besides those font caches the methods keep
 * no state.
 */
package com.joanzapata.android.treemap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.nineoldandroids.animation.ObjectAnimator;

public final class Utils {

    private Utils() {
    }

    /**
     * @return Whether or not you're on the UI thread
     */
    public static boolean onUIThread() {
        // Compares the main looper's thread with the current thread by reference, so it is true
        // only on the main thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    public static float spToPixels(Context applicationContext, Float spValue) {
        final float scale = applicationContext.getResources().getDisplayMetrics().scaledDensity;
        // The boxed Float is unboxed here, so a null value throws. For example, 14 sp with a
        // scaledDensity of 2.0 gives 28 px.
        return (spValue * scale);
    }

    public static float getBorderWidthForNode(RectF nodeBounds) {
        // Mean of width and height divided by 50, so bounds of 200 by 100 give 150 / 50 = 3.
        return (nodeBounds.width() + nodeBounds.height()) / 2F / 50F;
    }

    // region Typefaces

    private static Typeface typeface = null;

    public static Typeface getTypeface(Context context) {
        // The asset is read through the application context only on the first call; later calls
        // return the cached instance and ignore the context argument.
        if (typeface == null)
            typeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    "Roboto-Light.ttf");
        return typeface;
    }

    private static Typeface condensedTypeface = null;

    public static Typeface getCondensedTypeface(Context context) {
        if (condensedTypeface == null)
            condensedTypeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    "RobotoCondensed-Light.ttf");
        return condensedTypeface;
    }

    private static Typeface condensedRegularTypeface = null;

    public static Typeface getCondensedRegularTypeface(Context context) {
        if (condensedRegularTypeface == null)
            condensedRegularTypeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    "RobotoCondensed-Regular.ttf");
        return condensedRegularTypeface;
    }

    private static Typeface slabTypeface = null;

    public static Typeface getSlabTypeface(Context context) {
        if (slabTypeface == null)
            slabTypeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    "calendasplus.ttf");
        return slabTypeface;
    }

    private static Typeface biggerTypeface = null;

    public static Typeface getBiggerTypeface(Context context) {
        if (biggerTypeface == null)
            biggerTypeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    "Roboto-Medium.ttf");
        return biggerTypeface;
    }

    public static CharSequence createTitleSpan(Context context, String text) {
        // Titles use the condensed regular font, while subtitles below use the condensed light
        // one.
        Typeface typeface = Utils.getCondensedRegularTypeface(context);
        return applyTypeface(context, text, typeface);
    }

    public static CharSequence createSubtitleSpan(Context context, String text) {
        Typeface typeface = Utils.getCondensedTypeface(context);
        return applyTypeface(context, text, typeface);
    }

    private static CharSequence applyTypeface(Context context, String text, Typeface typeface) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge unstyled. An empty string gets a zero-length span.
        spannable.setSpan(
                new TypefaceSpan(typeface),
                0,
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Extends MetricAffectingSpan so the typeface is used both when text is measured and when it
     * is drawn, keeping layout width consistent with the rendered glyphs.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(this.typeface);
            // OR-ing the flag adds subpixel positioning without clearing flags already set on the
            // paint.
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(this.typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    // endregion

    public static void restoreAlpha(View view) {
        // A zero-duration animation from 0 to 1 ends at once with alpha 1, going through the
        // animator instead of setting the property directly.
        ObjectAnimator obj = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        obj.setDuration(0);
        obj.start();

    }

    public static float getWindowWidth(Activity activity) {
        float displayWidth;
        // Display.getSize only exists from API 13, so older versions fall back to
        // Display.getWidth.
        if (isAndroidBelow(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth();
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
        }
        return displayWidth;
    }

    public static boolean isAndroidBelow(int version) {
        // Strictly less than, so running on exactly the given version returns false.
        return Build.VERSION.SDK_INT < version;
    }

    public static void setWidgetWidth(View widget, int width) {
        // The view must already have layout params; setting them again makes the view pick up the
        // new width.
        ViewGroup.LayoutParams layoutParams = widget.getLayoutParams();
        layoutParams.width = width;
        widget.setLayoutParams(layoutParams);
    }

    public static void closeKeyboard(Context context, View windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The View argument is only used for its window token; flag 0 hides the keyboard
        // unconditionally.
        imm.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
    }

    /**
     * Immediately sets the view's alpha to zero through an animator.
     */
    public static void setAlphaZeroCompat(View v) {
        // With one value the animator starts from the current alpha, and zero duration makes it
        // end at 0 immediately.
        ObjectAnimator obj = ObjectAnimator.ofFloat(v, "alpha", 0f);
        obj.setDuration(0);
        obj.start();
    }
}
