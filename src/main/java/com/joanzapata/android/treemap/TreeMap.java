/*
 * Android view that shows a Node tree as a tree map, with panning, pinch and double-tap zoom,
 * flings, and tap or long-press focus on a node. Setting a root runs TreeMapAlgorithm once the
 * view has a width, and a background thread fills each node's colors from the ColorModeAdapter.
 * Touch events go to a GestureDetector and a ScaleGestureDetector whose callbacks change the
 * shared TreeMapTransform, then most of them post an invalidation so onDraw hands root, focused
 * node and transform to TreeMapRenderer. Animations are runnables reposted every animation frame
 * until they finish, and a new touch stops a fling or focus animation.
 */
package com.joanzapata.android.treemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * View displaying a tree of nodes as a zoomable and scrollable tree map.
 */
public class TreeMap<T extends Node<T>> extends SurfaceView implements
    ScaleGestureDetector.OnScaleGestureListener,
    GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener,
    TreeMapTransform.OnScaleChangedListener {

    /**
     * onNodeFocused receives each focus change made by setFocusOn, including null when focus is
     * cleared; onNodeLongFocused is called only after a long press that hits a node.
     */
    public static interface OnNodeClickedListener<T extends Node> {
        void onNodeFocused(T node);

        void onNodeLongFocused(T node);
    }

    /**
     * Brackets the background color recomputation; onLongProcessStop is called from that worker
     * thread, not the UI thread.
     */
    public static interface OnLongProcessingListener {
        void onLongProcessStart();

        void onLongProcessStop();
    }

    public static interface ColorModeAdapter<T extends Node> {
        int getBgColor(T node);

        int getFgColor(T node);
    }

    /**
     * Fling state shared between onFling, which starts it, and onDown, which aborts it.
     */
    final OverScroller overScroller = new OverScroller(getContext());

    private T rootNode;
    private T focusedNode;

    private boolean debug = false;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private TreeMapRenderer<T> treeMapRenderer;
    private TreeMapTransform treeMapTransform;

    private OnNodeClickedListener<T> onNodeClickedListener;

    private OnLongProcessingListener onLongProcessingListener;

    /**
     * Shared by the focus and double-tap animations.
     */
    public static final int ANIMATION_DURATION_MS = 400;
    public static final float ZOOM_FACTOR_ON_DOUBLE_TAP = 2.1f;
    private static final float FOCUSED_RATIO_ON_SCREEN = .7f;
    /**
     * The running focus animation, kept so onDown can cancel it when the user touches again.
     */
    private ValueAnimator pendingAnimator;
    private final ColorModeAdapter<T> defaultColorMode = new ColorModeAdapter<T>() {
        @Override
        public int getBgColor(T node) {
            return 0xFFFFFFFF;
        }

        @Override
        public int getFgColor(T node) {
            return 0xFF000000;
        }
    };

    /**
     * Replaced by the default whenever null is passed to setColorModeAdapter.
     */
    private ColorModeAdapter<T> colorMode = defaultColorMode;

    public TreeMap(Context context) {
        super(context);
        init();
    }

    public TreeMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreeMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        treeMapRenderer.setDebug(debug);
        update();
    }

    public void setOnLongProcessingListener(OnLongProcessingListener onLongProcessingListener) {
        this.onLongProcessingListener = onLongProcessingListener;
    }

    public void setColorModeAdapter(ColorModeAdapter<T> colorModeAdapter) {
        // Only a different adapter triggers a recomputation; null restores the default white
        // background and black foreground.
        if (colorMode != colorModeAdapter) {
            colorMode = colorModeAdapter;
            if (colorMode == null) colorMode = defaultColorMode;
            reComputeColorsAsync();
            update();
        }
    }

    /**
     * Walks the whole tree on a minimum-priority thread instead of the caller's; it reads rootNode
     * and colorMode when it runs, so a later setRoot or setColorModeAdapter changes what it
     * colors.
     */
    private void reComputeColorsAsync() {
        Thread reComputeColorThread = new Thread() {
            @Override
            public void run() {
                if (rootNode == null || colorMode == null)
                    return;
                reComputeColors(rootNode);
                if (onLongProcessingListener != null)
                    onLongProcessingListener.onLongProcessStop();
                // update() only posts an invalidation, so calling it from this worker thread is
                // allowed.
                update();
            }
        };
        reComputeColorThread.setPriority(Thread.MIN_PRIORITY);
        if (onLongProcessingListener != null)
            onLongProcessingListener.onLongProcessStart();
        reComputeColorThread.start();
    }

    /**
     * Pre-order recursion: each node is colored before its children, and the recursion is as deep
     * as the tree.
     */
    private void reComputeColors(T node) {
        node.bgColor = colorMode.getBgColor(node);
        node.fgColor = colorMode.getFgColor(node);
        if (!node.isLeaf())
            for (T child : node.getChilds())
                reComputeColors(child);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout needs a nonzero width, so a root set before the first measure is laid out here.
        treeMapTransform.setBounds(w, h);
        treeMapRenderer.setBounds(w, h);
        restart(rootNode);
    }

    private void init() {
        treeMapTransform = new TreeMapTransform(getContext());
        treeMapTransform.setOnScaleChangedListener(this);

        gestureDetector = new GestureDetector(getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), this);

        treeMapRenderer = new TreeMapRenderer<>(getContext());

        // SurfaceView skips onDraw by default; without this the tree map would never be drawn.
        setWillNotDraw(false);
    }

    public void setRoot(T rootNode) {
        this.rootNode = rootNode;
        // restart lays out only if the view already has a width; otherwise onSizeChanged does it
        // later.
        restart(rootNode);
        reComputeColorsAsync();
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event so pinches and taps are recognised together; returning
        // true keeps the gesture stream coming.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    private void restart(T rootNode) {
        if (getWidth() != 0 && rootNode != null) {
            this.rootNode = rootNode;
            // Each layout gets a new identifier from TreeMapAlgorithm's counter, handed to the
            // renderer; Node's cached labels are keyed by such an identifier and recompute when it
            // changes.
            int identifier = TreeMapAlgorithm.setVirtualOffsetsFromSizes(
                rootNode, new RectF(0, 0, getWidth(), getHeight()));
            treeMapTransform.restart();
            treeMapRenderer.setLayoutIdentifier(identifier);
            update();
        }
    }

    public void update() {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setOnNodeClickedListener(OnNodeClickedListener<T> onNodeClickedListener) {
        this.onNodeClickedListener = onNodeClickedListener;
    }

    public void setEmptyFolderString(String emptyFolderString) {
        treeMapRenderer.setEmptyFolderString(emptyFolderString);
        update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The renderer returns true when it needs another frame, so drawing repeats until it
        // reports done.
        if (treeMapRenderer.render(canvas, rootNode, focusedNode, treeMapTransform))
            update();
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        treeMapTransform.dScaleCentered(
            scaleGestureDetector.getScaleFactor(),
            scaleGestureDetector.getFocusX(),
            scaleGestureDetector.getFocusY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        // distanceX/Y is the previous minus the current finger position, so moving the finger left
        // increases the offset.
        treeMapTransform.dxy(distanceX, distanceY);
        update();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        // Reposts itself each animation frame while the scroller is still moving, copying its
        // position into the transform.
        Runnable animation = new Runnable() {
            @Override
            public void run() {
                if (overScroller.computeScrollOffset()) {
                    treeMapTransform.xy(overScroller.getCurrX(), overScroller.getCurrY());
                    update();
                    ViewCompat.postOnAnimation(TreeMap.this, this);
                }
            }
        };

        // Velocities are negated to match onScroll's sign, where the offset moves opposite the
        // finger; limits run from minus the view size to the view size times scale, e.g. width
        // 1000 at scale 2 allows -1000 to 2000 on x.
        overScroller.fling(
            (int) treeMapTransform.getX(),
            (int) treeMapTransform.getY(),
            (int) -velocityX, (int) -velocityY,
            -getWidth(), (int) (getWidth() * treeMapTransform.getScale()),
            -getHeight(), (int) (getHeight() * treeMapTransform.getScale()));

        ViewCompat.postOnAnimation(this, animation);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        treeMapTransform.setScaling(true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        treeMapTransform.setScaling(false);
        update();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // A new touch stops any fling and focus animation so the finger takes control at once.
        treeMapTransform.setScaling(false);
        overScroller.abortAnimation();

        if (pendingAnimator != null) {
            pendingAnimator.cancel();
            pendingAnimator = null;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * Notifies the listener first, then animates to frame the node, whose bounds must already be
     * set by a layout; null clears focus and only redraws.
     */
    public void setFocusOn(final T node) {
        this.focusedNode = node;
        if (onNodeClickedListener != null)
            onNodeClickedListener.onNodeFocused(node);

        if (node != null) {
            float scaleX = (getWidth() * FOCUSED_RATIO_ON_SCREEN) / node.bounds.width();
            float scaleY = (getHeight() * FOCUSED_RATIO_ON_SCREEN) / node.bounds.height();
            // The node fills 70% of the tighter dimension, never zooming below 1; e.g. view
            // 1000x800 and node 100x100 give scaleX 7, scaleY 5.6, target 5.6.
            float targetScale = Math.max(Math.min(scaleX, scaleY), 1);

            // Centers the node, clamped to 0 .. width*scale - width so nothing outside the map
            // shows; continuing the example with the node at left 200: 200*5.6 + 280 - 500 = 900,
            // within 0 .. 4600.
            float targetX = Math.min(Math.max(
                node.bounds.left * targetScale +
                    node.bounds.width() * targetScale / 2 -
                    getWidth() / 2f,
                0), getWidth() * targetScale - getWidth());

            float targetY = Math.min(Math.max(
                node.bounds.top * targetScale +
                    node.bounds.height() * targetScale / 2 -
                    getHeight() / 2f,
                0), getHeight() * targetScale - getHeight());

            animateBoundsTo(targetX, targetY, targetScale);
        } else {
            update();
        }
    }

    private void animateBoundsTo(float targetX, float targetY, float targetScale) {
        final float sourceX = treeMapTransform.getX();
        final float sourceY = treeMapTransform.getY();
        final float sourceScale = treeMapTransform.getScale();
        animateBounds(sourceX, sourceY, sourceScale, targetX, targetY, targetScale);
    }

    /**
     * Interpolates scale and offset linearly by the animator's 0..1 fraction, which itself follows
     * an accelerate-decelerate curve over 400 ms.
     */
    private void animateBounds(
        float sourceX, float sourceY, float sourceScale,
        float targetX, float targetY, float targetScale) {
        final ValueAnimator animator =
            ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        pendingAnimator = animator;
        Runnable animation = new Runnable() {
            @Override
            public void run() {
                float value = (Float) animator.getAnimatedValue();
                float currentScale = sourceScale + (targetScale - sourceScale) * value;
                float currentX = sourceX + (targetX - sourceX) * value;
                float currentY = sourceY + (targetY - sourceY) * value;
                // With the animator stopped before reaching 1, as after a cancel in onDown, the
                // animation ends in place.
                if (value < 1) {
                    if (!animator.isRunning()) {
                        treeMapTransform.setScaling(false);
                        return;
                    }
                    treeMapTransform.setScaling(true);
                    treeMapTransform.scaleNoEdge(currentScale);
                    treeMapTransform.xyNoEdge(currentX, currentY);
                    ViewCompat.postOnAnimation(TreeMap.this, this);
                } else if (value >= 1) {
                    treeMapTransform.scaleNoEdge(targetScale);
                    treeMapTransform.xyNoEdge(targetX, targetY);
                    treeMapTransform.setScaling(false);
                }
                update();
            }
        };
        ViewCompat.postOnAnimation(this, animation);
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        if (onNodeClickedListener != null) {
            final T node = treeMapRenderer.getNodeAt(x, y);
            // A miss clears focus and animates back to the unzoomed origin; a hit focuses the node
            // and reports the long press.
            setFocusOn(node);
            if (node != null)
                onNodeClickedListener.onNodeLongFocused(node);
            else
                animateBoundsTo(0, 0, 1);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // Without a listener, taps are not consumed and never change focus.
        if (onNodeClickedListener == null) return false;

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        T node = treeMapRenderer.getNodeAt(x, y);
        // Tapping empty space with nothing focused zooms like a double tap; tapping the focused
        // node clears focus; otherwise focus moves to the tapped node, or clears on a miss.
        if (focusedNode == null && node == null)
            onDoubleTap(motionEvent);
        else if (focusedNode == node)
            setFocusOn(null);
        else
            setFocusOn(node);

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        final float sourceScale = treeMapTransform.getScale();
        // E.g. scale 1.5 zooms to 3.15, centered on the tapped point.
        final float targetScale = sourceScale * ZOOM_FACTOR_ON_DOUBLE_TAP;
        ValueAnimator animator = ValueAnimator.ofFloat(sourceScale, targetScale).
            setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        Runnable animation = new Runnable() {
            @Override
            public void run() {
                float currentValue = (Float) animator.getAnimatedValue();
                // The last value can fall short of the target by rounding, so the target is set once
                // the animator has ended.
                if (currentValue < targetScale && animator.isRunning()) {
                    treeMapTransform.setScaling(true);
                    treeMapTransform.scaleCentered(currentValue, x, y);
                    ViewCompat.postOnAnimation(TreeMap.this, this);
                } else {
                    treeMapTransform.scaleCentered(targetScale, x, y);
                    treeMapTransform.setScaling(false);
                }
                update();
            }
        };
        ViewCompat.postOnAnimation(this, animation);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onScaleChanged(float currentScale) {
        // Drops focus once zooming out makes the renderer judge the node too small at the new
        // scale.
        if (focusedNode != null && !treeMapRenderer.isBigEnough(focusedNode, currentScale)) {
            setFocusOn(null);
        }
    }
}
