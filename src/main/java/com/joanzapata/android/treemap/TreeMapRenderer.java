/*
 * Draws a tree of nodes as a zoomable, pannable treemap onto an Android Canvas and remembers where
 * each drawn node landed so a tap can be mapped back to a node. render clears the per-frame state
 * and shifts the canvas by the pan offset from TreeMapTransform. It then walks the tree through
 * drawNode, which hands each node to the leaf or container drawer; both skip nodes that are
 * off-screen or too small, and they append NodeArea entries to clickableNodes in drawing order.
 * Afterwards render draws the four edge glows, nudges minimumTextSize up or down by 2% from the
 * frame timing, and reports whether another frame is wanted. setBounds must run before render,
 * because width and height drive both clipping and visibility.
 */
package com.joanzapata.android.treemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.android.treemap.R;

import java.util.ArrayList;
import java.util.List;

public class TreeMapRenderer<T extends Node<T>> {

    /** The minimum fps for the rendering process */
    public static final int MIN_FPS = 70;

    /** The maximum text size in sp. The minimum text size will adjust to respect this value. */
    private static final float MAXIMUM_TEXT_SIZE_SP = 70;

    /** The minimum area in sp a sub-node should have to be rendered */
    private static final float AREA_LOD0_SP = 1000f;

    /** Minimum width in sp of a node to see the texts into it */
    private static final float MINIMUM_WIDTH_TO_GET_TEXT_SP = 40;

    /**
     * Fraction of the node's scaled height (its width when rotated) used as the size of a centered
     * folder label.
     */
    private static final float FOLDER_CENTER_SIZE_FROM_NODE_HEIGHT = 0.3f;
    public static final float FOLDER_SIZE_FROM_NODE_HEIGHT = 0.075f;
    /**
     * Leaf description size is node.borderWidth times this times scale;
     * TEXT_SIZE_FROM_BORDER_WIDTH plays the same role for the leaf name.
     */
    private static final float SUBTEXT_SIZE_FROM_BORDER_WIDTH = 10f;
    public static final float TEXT_SIZE_FROM_BORDER_WIDTH = 18f;
    private static final float NAME_FONT_SIZE_SP = 14;
    private static final float DESCRIPTION_FONT_SIZE_SP = 10;
    /** Minimum text size before we decide not to render the text */
    private static final float MINIMUM_TEXT_SIZE_SP = 7;

    /**
     * Padding kept free on each side when measuring how wide a label may be.
     */
    private static final float TEXT_SPACE_SP = 1;

    private final TextPaint textPaint;
    private final TextPaint folderTextPaint;
    private final TextPaint descriptionPaint;
    private final Paint leafBackgroundPaint;
    private final Paint noLeafBackgroundPaint;
    private final Paint focusedStrokePaint;
    private final Paint hatchedPaint;

    private boolean debug = false;
    private Paint debugPaint = new Paint();

    private RenderingInfo renderingInfo;

    private int width;
    private int height;

    /** The list of currently drawn nodes. Used internally for clicking nodes. */
    private List<NodeArea> clickableNodes;
    /**
     * Screen offset (negated pan) from the last render, added to scaled node coordinates for
     * visibility tests and for click areas.
     */
    private float offsetX;
    private float offsetY;
    private String emptyFolderString = "This folder is empty";
    /**
     * Passed to every cached-name lookup on the nodes.
     */
    private int layoutIdentifier;

    /**
     * Pixel values derived from the sp constants in the constructor; minimumTextSize also drifts
     * at runtime through render's speed adjustment.
     */
    private float sp, maximumTextSize, minimumTextSize, minimumWidthToGetText, textSpace;

    public TreeMapRenderer(Context context) {
        debugPaint.setColor(Color.RED);
        debugPaint.setTextSize(40);
        Typeface condensedTypeface = Utils.getCondensedTypeface(context);
        Typeface condensedRegularTypeface = Utils.getCondensedRegularTypeface(context);

        clickableNodes = new ArrayList<NodeArea>();
        // Pixels per 1 sp; every *_SP constant is multiplied by this to get pixels.
        sp = Utils.spToPixels(context, 1f);
        maximumTextSize = MAXIMUM_TEXT_SIZE_SP * sp;
        minimumTextSize = MINIMUM_TEXT_SIZE_SP * sp;
        minimumWidthToGetText = MINIMUM_WIDTH_TO_GET_TEXT_SP * sp;
        textSpace = TEXT_SPACE_SP * sp;
        renderingInfo = new RenderingInfo(MIN_FPS);

        textPaint = new TextPaint();
        textPaint.setColor(0xff8c8989);
        textPaint.setTextSize(NAME_FONT_SIZE_SP * sp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(condensedTypeface);
        textPaint.setAntiAlias(true);

        optimizeTextPaint(textPaint);

        folderTextPaint = new TextPaint();
        folderTextPaint.setColor(0xff757272);
        folderTextPaint.setTextSize(NAME_FONT_SIZE_SP * sp);
        folderTextPaint.setTypeface(condensedRegularTypeface);
        folderTextPaint.setAntiAlias(true);

        optimizeTextPaint(folderTextPaint);

        descriptionPaint = new TextPaint();
        descriptionPaint.setColor(0xffb4b0b0);
        descriptionPaint.setTextSize(DESCRIPTION_FONT_SIZE_SP * sp);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setTypeface(condensedTypeface);
        descriptionPaint.setAntiAlias(true);

        optimizeTextPaint(descriptionPaint);

        focusedStrokePaint = new Paint();
        focusedStrokePaint.setStyle(Paint.Style.STROKE);
        focusedStrokePaint.setColor(0x9933b5e5);
        focusedStrokePaint.setStrokeWidth(5 * sp);

        leafBackgroundPaint = new Paint();
        leafBackgroundPaint.setStyle(Paint.Style.FILL);

        noLeafBackgroundPaint = new Paint();
        noLeafBackgroundPaint.setStyle(Paint.Style.FILL);

        hatchedPaint = new Paint();
        hatchedPaint.setStyle(Paint.Style.FILL);
        // The hatched drawable is tiled in both directions as a shader, and hatchedPaint overlays
        // non-clickable nodes with it.
        Bitmap hatchedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.hatched)).getBitmap();
        BitmapShader shader = new BitmapShader(hatchedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        hatchedPaint.setShader(shader);
        hatchedPaint.setAntiAlias(true);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * setFlags replaces all existing flags, so the paint ends up with exactly these three.
     */
    private void optimizeTextPaint(TextPaint textPaint) {
        // Activate subpixel and linear text rendering with anti-aliasing
        textPaint.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG |
                Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Until this is called, width and height are 0, and isInsideScreen then treats almost every
     * node as off-screen.
     */
    public void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setEmptyFolderString(String emptyFolderString) {
        this.emptyFolderString = emptyFolderString;
    }

    /**
     * Returns true when the caller should draw again: the timing logic wants another adjustment,
     * the time budget was exceeded, or any edge effect is still animating. A null or childless
     * root always returns false.
     */
    public boolean render(Canvas canvas, T rootNode, T focusedNode, TreeMapTransform treeMapTransform) {
        // Clean previous state
        renderingInfo.clear();
        // Click areas are rebuilt on each frame, so getNodeAt only knows nodes from the latest
        // render.
        clickableNodes.clear();
        canvas.clipRect(0, 0, width, height);

        if (rootNode == null)
            canvas.drawColor(Color.WHITE);
        else if (rootNode.getChilds().isEmpty()) {
            canvas.drawColor(Color.WHITE);
            // The empty-folder message uses 28sp, capped at the maximum text size.
            textPaint.setTextSize(Math.min(28 * sp, maximumTextSize));
            canvas.drawText(emptyFolderString, width / 2f, height / 2f, textPaint);
        } else {
            canvas.save();
            // Translating by the negated pan lets node coordinates (bounds times scale) be drawn
            // directly.
            offsetX = -treeMapTransform.getX();
            offsetY = -treeMapTransform.getY();
            canvas.translate(offsetX, offsetY);

            // Texts are suppressed while a scale gesture is in progress.
            drawNode(canvas, rootNode, focusedNode, treeMapTransform.getScale(),
                    !treeMapTransform.isScaling(), 0, renderingInfo);

            canvas.restore();

            // Draw edge effects
            treeMapTransform.getTopEdgeEffect().draw(canvas);

            // Edge effects are drawn in screen space after restore; each one is rotated and
            // shifted so that its own edge lines up with the matching screen edge.
            canvas.save();
            canvas.rotate(-90);
            canvas.translate(-height, 0);
            treeMapTransform.getLeftEdgeEffect().draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -width);
            treeMapTransform.getRightEdgeEffect().draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.rotate(180);
            canvas.translate(-width, -height);
            treeMapTransform.getBottomEdgeEffect().draw(canvas);
            canvas.restore();

            // Adjust rendering speed
            renderingInfo.stop();
            // -1 means no adjustment. Example: with minimumTextSize at 14px, an overrun gives
            // 14.28 and a frame finishing with exceeded time below -5 gives 13.72.
            float adjustedMinTextSize = -1;
            float exceededTime = renderingInfo.getExceededTime();
            if (exceededTime > 0)
                adjustedMinTextSize = minimumTextSize * 1.02f;
            else if (exceededTime < -5)
                adjustedMinTextSize = minimumTextSize * .98f;
            // Results under 5px or over maximumTextSize are discarded; the -1 sentinel also falls
            // into this branch and stays -1.
            if (adjustedMinTextSize < 5 || adjustedMinTextSize > maximumTextSize)
                // Algorithm told us to adjust text size under 5px or over the maximum text size
                // Ignore this adjustment
                adjustedMinTextSize = -1;
            if (adjustedMinTextSize != -1)
                minimumTextSize = adjustedMinTextSize;
            if (debug) {
            }
            // Tells RenderingInfo whether this frame changed the threshold, which feeds
            // shouldAdjustAgain.
            renderingInfo.countAdjustment(adjustedMinTextSize != -1);
            return renderingInfo.shouldAdjustAgain() || renderingInfo.exceedMaxTime() ||
                    !treeMapTransform.getLeftEdgeEffect().isFinished() ||
                    !treeMapTransform.getTopEdgeEffect().isFinished() ||
                    !treeMapTransform.getRightEdgeEffect().isFinished() ||
                    !treeMapTransform.getBottomEdgeEffect().isFinished();
        }

        return false;
    }

    /**
     * Returns whether text was drawn in this subtree. Once the time budget is exceeded, text is
     * dropped for every node visited after that point.
     */
    private boolean drawNode(Canvas canvas, T node, T focusedNode, float scale,
                             boolean drawTexts, int depth, RenderingInfo renderingInfo) {
        // Prevent drawing texts if we exceed max time
        if (renderingInfo.exceedMaxTime())
            drawTexts = false;
        return node.isLeaf() ?
                drawLeafNode(canvas, node, focusedNode, scale, drawTexts) :
                drawNoLeafNode(canvas, node, focusedNode, scale, drawTexts, depth, renderingInfo);
    }

    private boolean drawNoLeafNode(Canvas canvas, T node, T focusedNode, float scale,
                                   boolean drawText, int depth, RenderingInfo renderingInfo) {
        RectF bounds = node.bounds;
        float borderWidth = node.borderWidth * scale;
        boolean isFocused = node == focusedNode;

        // A focused root gets a fixed 20sp indent for its header label instead of its scaled
        // border.
        if (node.isRoot() && isFocused)
            borderWidth = 20 * sp;

        // Header strip height as the HEADER_SIZE fraction of the scaled node height; it positions
        // the header label and limits the click area.
        float headerHeight = bounds.height() * scale * TreeMapAlgorithm.HEADER_SIZE;

        boolean isRoot = node.getParent() == null;

        float l = bounds.left * scale;
        float t = bounds.top * scale;
        float r = bounds.right * scale;
        float b = bounds.bottom * scale;

        // Tall nodes, with height above 1.5 times width, get their labels rotated 90 degrees.
        boolean rotate = shouldRotate(l, t, r, b);


        // Text variables and flags
        float tsIsolated = bounds.height() * scale * FOLDER_SIZE_FROM_NODE_HEIGHT;
        // Rotated text runs along the height, so the width becomes the size limit. Example: a
        // scaled width of 200px gives a 60px centered label.
        float tsCentered = (rotate ? bounds.width() : bounds.height()) * scale *
                FOLDER_CENTER_SIZE_FROM_NODE_HEIGHT;
        boolean isIsolatedSizeOk = isTextBigEnough(tsIsolated);
        boolean isCenteredSizeOk = isTextBigEnough(tsCentered);


        // Flags
        boolean isDrawn, hasChildWithText;

        // An off-screen node returns false and none of its children are visited.
        isDrawn = isInsideScreen(l, t, r, b);
        if (!isDrawn)
            return false;

        // Draw if necessary and if we have big enough
        if (isCenteredSizeOk || isIsolatedSizeOk) {

            // Background
            noLeafBackgroundPaint.setColor(node.bgColor);
            // The background is drawn before the children so they paint over it.
            canvas.drawRect(l, t, r, b, noLeafBackgroundPaint);

            // The focused container is registered before its children, so getNodeAt finds it first
            // anywhere inside its rectangle.
            if (node.isClickable() && isFocused)
                clickableNodes.add(node.nodeArea
                        .setArea(offsetX + l, offsetY + t, offsetX + r, offsetY + b));

            hasChildWithText = false;
            // The loop stops at the first child under the area threshold, so every later child is
            // skipped whatever its own size.
            for (T item : node.getChilds()) {
                if (!isBigEnough(item, scale))
                    break;
                // |= keeps recursing into every child even after one has reported text.
                hasChildWithText |= drawNode(canvas, item, focusedNode, scale,
                        drawText, depth + 1, renderingInfo);
            }

            // The hatch and the focus stroke are drawn after the children, so they lie on top of
            // them.
            if (!node.isClickable())
                canvas.drawRect(l, t, r, b, hatchedPaint);

            if (isFocused)
                canvas.drawRect(l, t, r, b, focusedStrokePaint);


            // The root never gets a folder label.
            if (drawText && !isRoot) {
                // The local width shadows the field; it is the label space minus padding, taken
                // along the height when rotated.
                float width = r - l - textSpace * 2;
                if (rotate)
                    width = b - t - textSpace * 2;

                folderTextPaint.setColor(node.fgColor);

                // Draw isolated paint
                if (isCenteredSizeOk && !hasChildWithText) {
                    // We should draw centered text

                    folderTextPaint.setTextAlign(Paint.Align.CENTER);
                    folderTextPaint.setTextSize(Math.min(tsCentered, maximumTextSize));
                    String fullName = node.getCachedCenterName(folderTextPaint, width,
                            layoutIdentifier);
                    drawTextInCenter(canvas, fullName, rotate, l, t, r, b, folderTextPaint);

                } else {
                    // We should draw text with header situation
                    folderTextPaint.setTextAlign(Paint.Align.LEFT);
                    folderTextPaint.setTextSize(Math.min(tsIsolated, maximumTextSize));
                    String fullName = node.getCachedName(folderTextPaint, r - l, layoutIdentifier);
                    // Baseline at the top plus half the header plus tsIsolated/2.1 places the text
                    // roughly in the middle of the header strip.
                    canvas.drawText(fullName, l + borderWidth, t + headerHeight / 2 + tsIsolated / 2.1f, folderTextPaint);
                }
            }

            // These entries come after the children's, so children win in getNodeAt. When children
            // show text, only the header strip stays clickable for this node.
            if (!isFocused) {
                if (!hasChildWithText) {
                    clickableNodes.add(node.nodeArea
                            .setArea(offsetX + l, offsetY + t, offsetX + r, offsetY + b));
                } else {
                    clickableNodes.add(node.nodeArea
                            .setArea(offsetX + l, offsetY + t, offsetX + r, offsetY + t + headerHeight));
                }
            }

            // We return true if a text was drawn at this level, or in one of its children
            return isCenteredSizeOk || hasChildWithText;
        } else {
            // Too small for any label: nothing is drawn and no click area is recorded.
            return false;
        }
    }


    /**
     * Returns true only if the leaf was drawn; leaves without room for text are not drawn at all.
     */
    private boolean drawLeafNode(Canvas canvas, T node, T focusedNode, float scale, boolean drawTexts) {
        leafBackgroundPaint.setColor(node.bgColor);

        RectF bounds = node.bounds;
        float l = bounds.left * scale;
        float t = bounds.top * scale;
        float r = bounds.right * scale;
        float b = bounds.bottom * scale;
        float width = r - l;
        float height = b - t;

        // Name and description sizes scale with border width, for example borderWidth 2 at scale 1
        // gives 36px and 20px.
        float ts = node.borderWidth * TEXT_SIZE_FROM_BORDER_WIDTH * scale;
        float smallTs = node.borderWidth * SUBTEXT_SIZE_FROM_BORDER_WIDTH * scale;
        boolean rotated = shouldRotate(l, t, r, b);
        float space = 1.3f;

        float availableHeightForTexts = rotated ? width : height;
        float availableWidthForTexts = rotated ? height : width;
        // If both lines do not fit, the name shrinks to a third of the space. Example: with space
        // 30, 36+20*1.3=62>30, so ts=10 and smallTs=10*10/18≈5.6.
        if (availableHeightForTexts < ts + smallTs * space) {
            ts = availableHeightForTexts / 3;
            smallTs = SUBTEXT_SIZE_FROM_BORDER_WIDTH * ts / TEXT_SIZE_FROM_BORDER_WIDTH;
        }

        // Strictly greater than here, whereas isTextBigEnough uses >= for containers.
        boolean isTextBigEnough = minimumWidthToGetText < availableWidthForTexts
                && ts > minimumTextSize;

        if (!isTextBigEnough || !isInsideScreen(l, t, r, b)) {
            return false;
        }


        canvas.drawRect(l, t, r, b, leafBackgroundPaint);

        if (node == focusedNode)
            canvas.drawRect(l, t, r, b, focusedStrokePaint);

        if (!node.isClickable())
            canvas.drawRect(l, t, r, b, hatchedPaint);

        if (drawTexts) {
            ts = Math.min(ts, maximumTextSize);

            canvas.save();

            // Text is drawn around the leaf center, with the name baseline at the center and the
            // description 1.3 times its own size below.
            canvas.translate((l + r) / 2, (t + b) / 2);

            textPaint.setColor(node.fgColor);
            descriptionPaint.setColor(node.fgColor);
            textPaint.setTextSize(Math.min(ts, maximumTextSize));

            float w = r - l - textSpace * 2;
            if (rotated) {
                canvas.rotate(90);
                w = b - t - textSpace * 2;
            }

            // The paints are shared, so the dimmed alpha is reset to 255 after drawing.
            if (!node.isClickable()) {
                textPaint.setAlpha(150);
                descriptionPaint.setAlpha(150);
            }

            canvas.drawText(node.getCachedName(textPaint, w, layoutIdentifier), 0, 0, textPaint);

            descriptionPaint.setTextSize(Math.min(smallTs, maximumTextSize));
            canvas.drawText(node.getCachedDescription(), 0, descriptionPaint.getTextSize() * space, descriptionPaint);

            textPaint.setAlpha(255);
            descriptionPaint.setAlpha(255);

            canvas.restore();
        }

        // Only clickable leaves get click areas, so taps on non-clickable leaves fall through to
        // entries registered later.
        if (node.isClickable())
            clickableNodes.add(node.nodeArea.setArea(offsetX + l, offsetY + t, offsetX + r, offsetY + b));

        return true;
    }

    /**
     * Centers a single line on the rectangle; a baseline one third of the text size below the
     * center approximately centers the glyphs vertically.
     */
    private void drawTextInCenter(Canvas canvas, String fullName, boolean rotated, float l, float t, float r, float b, Paint textPaint) {
        canvas.save();
        canvas.translate((l + r) / 2, (t + b) / 2);
        if (rotated)
            canvas.rotate(90);
        canvas.drawText(fullName, 0, textPaint.getTextSize() / 3,
                textPaint);
        canvas.restore();
    }

    private boolean isTextBigEnough(float ts) {
        return ts >= minimumTextSize;
    }

    /**
     * Example: 30 wide and 50 tall gives 50 > 45, so the label is rotated.
     */
    private boolean shouldRotate(float l, float t, float r, float b) {
        return b - t > (r - l) * 1.5f;
    }

    /**
     * Tests for overlap with the screen in screen coordinates; a rectangle touching an edge still
     * counts as inside.
     */
    private boolean isInsideScreen(float l, float t, float r, float b) {
        return !(offsetX + r < 0 || offsetX + l > width ||
                offsetY + b < 0 || offsetY + t > height);
    }

    /**
     * x and y are screen coordinates; the first registered area containing the point wins, so
     * registration order decides overlaps.
     */
    @SuppressWarnings("unchecked")
    public T getNodeAt(float x, float y) {
        for (NodeArea ni : clickableNodes)
            if (ni.area.contains(x, y))
                return (T) ni.node;
        return null;
    }

    /**
     * Scaled pixel area is compared with AREA_LOD0_SP times sp taken once. Example: 40x40 at scale
     * 1 gives 1600, under 2000 when sp is 2.
     */
    public boolean isBigEnough(Node node, float scale) {
        float area = node.bounds.width() * node.bounds.height() * scale * scale;
        return area >= AREA_LOD0_SP * sp;
    }

    public void setLayoutIdentifier(int layoutIdentifier) {
        this.layoutIdentifier = layoutIdentifier;
    }
}
