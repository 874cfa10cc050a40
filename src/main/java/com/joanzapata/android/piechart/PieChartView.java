/*
 * Draws an animated ring chart on a transparent SurfaceView placed on top: a white outer disk, a
 * colored data ring split among PieEntry slices, and a white center disk with two labels. init
 * builds the paints once. onSizeChanged recomputes the square bounds and text sizes through
 * computeBounds and restarts a one-second sweep, whose frame callback copies the animated value
 * into the shared angle field and invalidates. onDraw scales each slice by angle, so all slices
 * grow together from zero degrees. setData must have supplied labels and entries before the first
 * draw that has bounds, because onDraw reads them directly.
 */
package com.joanzapata.android.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

public class PieChartView extends SurfaceView {

    /**
     * Width of the white outline ring and of the shadow offset, in sp, converted to pixels in
     * init.
     */
    private static final int STROKE_WIDTH_SP = 10;
    private static final int SHADOW_WIDTH_SP = 2;
    /**
     * Share of the diameter left inside the outline that the data ring takes, counted across both
     * sides; PADDING_RATIO is the margin around the chart as a share of its side.
     */
    private static final float DATA_RATIO = 0.6f;
    private static final float PADDING_RATIO = 0.08f;
    /**
     * Size of secondary text relative to the main text of the same area.
     */
    public static final float SUBTEXT_RATIO = 0.8f;

    /**
     * chartBounds holds the outline circle, dataBounds the circle along the middle of the data
     * stroke, and centerBounds the inner disk; all stay null until the first size change.
     */
    private RectF chartBounds;
    private RectF centerBounds;
    private RectF dataBounds;

    private float strokeWidth;
    private float shadowWidth;

    private Paint strokePaint;
    private Paint shadowPaint;
    private Paint textPaint;
    private Paint subTextPaint;
    private Paint centerTextPaint;
    private Paint centerSubTextPaint;
    private Paint piePartPaint;
    private Paint testPaint;
    private Paint piePartShadowPaint;

    private Path longShadowPath;

    private float sp;

    private String centerLabel;
    private String centerSubLabel;
    private List<PieEntry> data;

    /**
     * Current sweep in degrees, from 0 to below 360, written by the animation callback and read by
     * onDraw, both on the UI thread.
     */
    private float angle;

    public PieChartView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Placing the surface on top with a transparent pixel format lets the window behind show
        // where nothing is painted; setWillNotDraw(false) is needed for onDraw to run on a
        // SurfaceView.
        setZOrderOnTop(true);
        setWillNotDraw(false);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Pixels per sp, used to scale the fixed widths below.
        sp = Utils.spToPixels(getContext(), 1);
        strokeWidth = STROKE_WIDTH_SP * sp;
        shadowWidth = SHADOW_WIDTH_SP * sp;

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        subTextPaint = new Paint();
        subTextPaint.setColor(0xeeffffff);
        subTextPaint.setAntiAlias(true);
        subTextPaint.setTextAlign(Paint.Align.CENTER);

        centerTextPaint = new Paint();
        centerTextPaint.setColor(0xff777777);
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);

        centerSubTextPaint = new Paint();
        centerSubTextPaint.setColor(0xee777777);
        centerSubTextPaint.setAntiAlias(true);
        centerSubTextPaint.setTextAlign(Paint.Align.CENTER);

        testPaint = new Paint();
        testPaint.setStyle(Paint.Style.FILL);
        testPaint.setColor(0x55ffffff);
        testPaint.setAntiAlias(true);

        // Slices are drawn as thick arcs in STROKE style, so the stroke width set in computeBounds
        // is the ring thickness.
        piePartPaint = new Paint();
        piePartPaint.setStyle(Paint.Style.STROKE);
        piePartPaint.setAntiAlias(true);

        // Shadow arcs reuse each slice color, passed through the color filter set below.
        piePartShadowPaint = new Paint();
        piePartShadowPaint.setStyle(Paint.Style.STROKE);
        ColorMatrixColorFilter cm = new ColorMatrixColorFilter(new float[]
                {
                        1f, 0.01f, 0.01f, 0.0f, 0.0f,
                        0.01f, 1f, 0.01f, 0.0f, 0.0f,
                        0.01f, 0.01f, 1f, 0.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 0.0f, 1.0f
                }
        );

        piePartShadowPaint.setAntiAlias(true);

        ColorMatrix greyscaleMatrix = new ColorMatrix();
        greyscaleMatrix.setSaturation(0);
        piePartShadowPaint.setColorFilter(cm);

        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(0x22000000);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Each size change resets the sweep to zero and replays the one-second decelerating animation.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeBounds(w, h);
        angle = 0;
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 360).setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        // A runnable reposts itself every animation frame while the value is below 360, stopping
        // after the first frame that reads 360; it invalidates on every run, including the last.
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                float animatedAngle = (float) animator.getAnimatedValue();
                if (animatedAngle < 360) {
                    angle = animatedAngle;
                    ViewCompat.postOnAnimation(PieChartView.this, this);
                }
                invalidate();
            }
        });
    }

    /**
     * Example with w = 1000, h = 600 and a 20 px outline: the square is 200..800 by 0..600,
     * padding 48 leaves 552, the half-stroke inset leaves 532, the data stroke is (532 - 20 - 10)
     * * 0.6 / 2 = 150.6, dataBounds shrinks by 85.3 to 361.4, and centerBounds ends 190.8 wide, so
     * the outer edge of its outline meets the inner edge of the data ring at radius 105.4.
     */
    private void computeBounds(int w, int h) {
        // The square takes the shorter side and is centered along the longer one, using integer
        // division.
        if (w > h) chartBounds = new RectF(
                w / 2 - h / 2,
                0,
                w / 2 + h / 2,
                h);
        else chartBounds = new RectF(
                0,
                h / 2 - w / 2,
                w,
                h / 2 + w / 2);

        float padding = chartBounds.width() * PADDING_RATIO;
        chartBounds.inset(padding, padding);

        // The shadow path is built from the padded square before the stroke inset.
        longShadowPath = longShadowPath(chartBounds, w, h);

        // Insetting by half the stroke keeps the outline stroke, which is centered on the circle
        // edge, inside the padded square.
        chartBounds.inset(strokeWidth / 2, strokeWidth / 2);
        float pieDataStrokeWidth = (chartBounds.width() - strokeWidth - strokeWidth / 2) * DATA_RATIO / 2;
        piePartPaint.setStrokeWidth(pieDataStrokeWidth);
        piePartShadowPaint.setStrokeWidth(pieDataStrokeWidth);
        float insetOfChartForData = strokeWidth / 2 + pieDataStrokeWidth / 2;

        dataBounds = new RectF(chartBounds);
        dataBounds.inset(insetOfChartForData, insetOfChartForData);

        // Slice label size is a sixth of the data ring thickness.
        float textsSize = pieDataStrokeWidth / 6;
        textPaint.setTextSize(textsSize);
        subTextPaint.setTextSize(textsSize * SUBTEXT_RATIO);

        centerBounds = new RectF(chartBounds);
        float insetOfCenterBounds = strokeWidth / 2 + pieDataStrokeWidth;
        centerBounds.inset(insetOfCenterBounds, insetOfCenterBounds);
        centerBounds.inset(strokeWidth / 2, strokeWidth / 2);

        centerTextPaint.setTextSize(centerBounds.height() / 5);
        centerSubTextPaint.setTextSize(centerBounds.height() / 5 * SUBTEXT_RATIO);

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Builds a closed band from the circle points at -45 and 135 degrees (upper right and lower
     * left in screen coordinates), each shifted by w both right and down, so the band trails
     * diagonally toward the bottom right.
     */
    private Path longShadowPath(RectF boundsOfCircle, int w, int h) {
        Path path = new Path();
        float xStart = (float) (boundsOfCircle.centerX() + Math.cos(-Math.PI / 4) * (boundsOfCircle.width() / 2));
        float yStart = (float) (boundsOfCircle.centerY() + Math.sin(-Math.PI / 4) * (boundsOfCircle.width() / 2));
        float xEnd = (float) (boundsOfCircle.centerX() + Math.cos(3 * Math.PI / 4) * (boundsOfCircle.width() / 2));
        float yEnd = (float) (boundsOfCircle.centerY() + Math.sin(3 * Math.PI / 4) * (boundsOfCircle.width() / 2));
        path.moveTo(xStart, yStart);
        path.lineTo(xStart + w, yStart + w);
        path.lineTo(xEnd + w, yEnd + w);
        path.lineTo(xEnd, yEnd);
        path.close();
        return path;
    }

    /**
     * Only the secondary-text paints get the typeface; main labels keep the default one.
     */
    public void setTypeface(Typeface typeface) {
        subTextPaint.setTypeface(typeface);
        centerSubTextPaint.setTypeface(typeface);
    }

    /**
     * The list reference is stored as given; slices cover angle times the sum of their ratios, so
     * ratios summing to 1 fill the swept ring.
     */
    public void setData(String centerLabel,
                        String centerSubLabel,
                        List<PieEntry> data) {
        this.centerLabel = centerLabel;
        this.centerSubLabel = centerSubLabel;
        this.data = data;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until onSizeChanged has produced bounds.
        if (chartBounds != null) {
            shadowCircle(canvas, chartBounds);
            canvas.drawCircle(chartBounds.centerX(), chartBounds.centerY(),
                    chartBounds.width() / 2, strokePaint);
            float currentAngle = 0;
            for (PieEntry pieEntry : data) {
                float partAngle = angle * pieEntry.ratio;
                piePartPaint.setColor(pieEntry.color);
                piePartShadowPaint.setColor(pieEntry.color);

                // One extra degree makes each arc overlap the next, so no seam shows between
                // slices.
                canvas.drawArc(dataBounds,
                        currentAngle,
                        partAngle + 1,
                        false, piePartPaint);
                // The shadow arc covers the second half of the slice in the filtered color.
                canvas.drawArc(dataBounds,
                        currentAngle + partAngle / 2,
                        partAngle / 2 + 1,
                        false, piePartShadowPaint);

                // Very small parts get no label
                if (!(pieEntry.ratio < 0.04f)) {
                    // Slices from 4% to under 10% get only their name, rotated along the radius;
                    // larger slices get the name and the ratio label, drawn horizontally.
                    if (pieEntry.ratio < 0.1f) {
                        float middlePointAngleDegree = currentAngle + partAngle / 2;
                        float middlePointAngle = (float) Math.toRadians(middlePointAngleDegree);
                        // Label anchors lie on the dataBounds circle, which runs along the middle
                        // of the data stroke.
                        float middlePointX = (float) (dataBounds.centerX() + Math.cos(middlePointAngle)
                                * (dataBounds.width() / 2));
                        float middlePointY = (float) (dataBounds.centerY() + Math.sin(middlePointAngle)
                                * (dataBounds.width() / 2));

                        canvas.save();
                        // On the left half, from 90 to 270 degrees, text turns a further 180
                        // degrees so it never reads upside down; a midpoint at 180 degrees is
                        // rotated by 360 and stays horizontal.
                        canvas.rotate(!(middlePointAngle < Math.PI / 2)
                                && !(middlePointAngle > 3 * Math.PI / 2) ? 180 + middlePointAngleDegree :
                                middlePointAngleDegree, middlePointX, middlePointY);
                        canvas.drawText(pieEntry.name,
                                middlePointX,
                                middlePointY + subTextPaint.getTextSize() / 2,
                                textPaint);
                        // Restoring undoes the rotation before the next slice is drawn.
                        canvas.restore();
                    } else {
                        float middlePointX = (float) (dataBounds.centerX()
                                + Math.cos(Math.toRadians(currentAngle + partAngle / 2))
                                * (dataBounds.width() / 2));
                        float middlePointY = (float) (dataBounds.centerY()
                                + Math.sin(Math.toRadians(currentAngle + partAngle / 2))
                                * (dataBounds.width() / 2));
                        // The name sits just above the anchor and the ratio label one sub-text
                        // height below it, both centered horizontally by the paints' CENTER
                        // alignment.
                        canvas.drawText(pieEntry.name,
                                middlePointX,
                                middlePointY - 2,
                                textPaint);
                        canvas.drawText(pieEntry.ratioLabel,
                                middlePointX,
                                middlePointY + subTextPaint.getTextSize() + 2,
                                subTextPaint);
                    }
                }
                // Each slice starts where the previous one ended, beginning at 0 degrees (pointing
                // right).
                currentAngle += partAngle;
            }

            // The center disk is drawn after the slices, so it covers the inner ends of the arcs.
            shadowCircle(canvas, centerBounds);
            canvas.drawCircle(centerBounds.centerX(), centerBounds.centerY(),
                    centerBounds.width() / 2, strokePaint);
            // The main label sits just above the center and the sub label one main-text height
            // below it.
            canvas.drawText(centerLabel,
                    centerBounds.centerX(),
                    centerBounds.centerY() - 2,
                    centerTextPaint);
            canvas.drawText(centerSubLabel,
                    centerBounds.centerX(),
                    centerBounds.centerY() + centerTextPaint.getTextSize() + 2,
                    centerSubTextPaint);

        }
    }

    /**
     * Draws the circle outline with the translucent shadow paint, offset right by half the shadow
     * width and down by the full width; save and restore keep the translation from affecting later
     * drawing.
     */
    private void shadowCircle(Canvas canvas, RectF bounds) {
        canvas.save();
        canvas.translate(shadowWidth / 2, shadowWidth);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, shadowPaint);
        canvas.restore();
    }
}
