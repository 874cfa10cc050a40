package com.joanzapata.android.treemap;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out nodes as a tree map by recursively splitting bounds.
 */
public class TreeMapAlgorithm {

    /** Ratio used for border size (ratio to parent's size) */
    public static final float BORDER_SIZE = .02f;

    /** Ratio used for header size (ratio to parent's size) */
    public static final float HEADER_SIZE = .1f;

    private TreeMapAlgorithm() {
    }

    public static enum Orientation {Horizontal, Vertical}

    /**
     * Shared by all trees and bumped after every full layout, so each layout returns a distinct
     * identifier.
     */
    public static int id = 1;

    public static int setVirtualOffsetsFromSizes(Node root, RectF screen) {
        root.bounds = screen;
        root.borderWidth = Utils.getBorderWidthForNode(screen);
        // Children are laid out in a copy, so root.bounds keeps the full screen rectangle.
        setVirtualOffsetsFromSizes(root.getChilds(), new RectF(root.bounds), root.getSize());
        return id++;
    }

    /**
     * Calculate the bounds of all the given nodes inside the given
     * parent bounds, recursively. This is the layout computing function.
     */
    public static void setVirtualOffsetsFromSizes(List<Node> nodes, RectF parentBounds,
                                                  long parentSize) {

        // 1. Base cases
        if (nodes == null || nodes.isEmpty()) return;

        // 2. Special layout case for single node (ie only one child)
        if (nodes.size() == 1) {
            Node childNode = nodes.get(0);
            // A single child takes the whole parent area minus its border. A directory child also
            // gives up the top 10% to its header before its own children are laid out.
            childNode.borderWidth = getBorderWidth(parentBounds);
            childNode.bounds = savePlaceForBorders(parentBounds, childNode.borderWidth);
            if (!childNode.isLeaf()) {
                RectF boundsWithHeader = savePlaceForHeader(childNode.bounds);
                setVirtualOffsetsFromSizes(childNode.getChilds(), boundsWithHeader, childNode.getSize());
            }
            return;
        }

        List<Node> listA = new ArrayList<Node>();
        List<Node> listB = new ArrayList<Node>();

        // 3. Split the nodes where the cumulated size first exceeds half the total,
        // starting with the first node
        boolean pastHalf = false;
        // The first node always goes to listA. Later nodes join listA until the running total
        // exceeds half of parentSize, and the node that crosses that point goes to listB. For
        // sizes 50, 30, 20 with total 100, listA is {50} and listB is {30, 20}.
        listA.add(nodes.get(0));
        long listASize = nodes.get(0).getSize();
        long listBSize = 0;
        long sumSize = listASize;
        for (int i = 1; i < nodes.size(); i++) {
            sumSize += nodes.get(i).getSize();

            // The flag never resets, so every node after the crossing goes to listB. When
            // parentSize equals the list's sum and is above 0, the last node always crosses, so
            // listB is never empty.
            if (sumSize > parentSize / 2f) pastHalf = true;

            if (pastHalf) {
                listBSize += nodes.get(i).getSize();
                listB.add(nodes.get(i));
            } else {
                listASize += nodes.get(i).getSize();
                listA.add(nodes.get(i));
            }
        }

        // 4. Cut along the longer side, proportionally to the size of listA
        Orientation orientation;
        float cutPosition;
        // Cuts across the longer side. A square is split left and right.
        boolean isContainerBroad = parentBounds.width() >= parentBounds.height();
        if (isContainerBroad) {
            // The cut is proportional to listA's share. A width of 300 with listA holding 50 of
            // 100 cuts at left + 150.
            cutPosition = parentBounds.left + (listASize * parentBounds.width() / parentSize);
            orientation = Orientation.Horizontal;
        } else {
            cutPosition = parentBounds.top + (listASize * parentBounds.height() / parentSize);
            orientation = Orientation.Vertical;
        }

        // 5. Set offsets and recursively process childs
        if (orientation == Orientation.Horizontal) {
            RectF leftArea = new RectF(parentBounds.left, parentBounds.top, cutPosition, parentBounds.bottom);
            setVirtualOffsetsFromSizes(listA, leftArea, listASize);
            RectF rightArea = new RectF(cutPosition, parentBounds.top, parentBounds.right, parentBounds.bottom);
            setVirtualOffsetsFromSizes(listB, rightArea, listBSize);
        } else {
            RectF topArea = new RectF(parentBounds.left, parentBounds.top, parentBounds.right, cutPosition);
            setVirtualOffsetsFromSizes(listA, topArea, listASize);
            RectF bottomArea = new RectF(parentBounds.left, cutPosition, parentBounds.right, parentBounds.bottom);
            setVirtualOffsetsFromSizes(listB, bottomArea, listBSize);
        }
    }

    private static float getBorderWidth(RectF bounds) {
        // The border is the average of 2% of the height and 2% of the width. A 200x100 area gives
        // (4 + 2) / 2 = 3.
        float heightBorder = bounds.height() * BORDER_SIZE;
        float widthBorder = bounds.width() * BORDER_SIZE;
        if (widthBorder > bounds.width()) {
            Log.i("TREEMAP", "BOUM !" + bounds);
            throw new RuntimeException(widthBorder + " is bigger than " + bounds.width());
        }
        return (widthBorder + heightBorder) / 2;
    }

    private static RectF savePlaceForHeader(RectF bounds) {
        RectF newBounds = new RectF(bounds);
        // The header takes the top 10% of the node's height.
        newBounds.top += newBounds.height() * HEADER_SIZE;
        return newBounds;
    }

    private static RectF savePlaceForBorders(RectF bounds, float borderWidth) {
        RectF newBounds = new RectF(bounds);
        // Use a smaller inset if the bounds are too small for the border
        float dx = borderWidth, dy = borderWidth;
        // When a side is narrower than two borders, that side is inset by 2% of its own length
        // instead.
        if (bounds.width() < borderWidth * 2) dx = bounds.width() * BORDER_SIZE;
        if (bounds.height() < borderWidth * 2) dy = bounds.height() * BORDER_SIZE;
        newBounds.inset(dx, dy);
        return newBounds;
    }

    /**
     * Calculate the bounds of the child node.
     */
    private static void setBounds(Node child, RectF bounds) {
        RectF childBounds;
        float borderWidth = Utils.getBorderWidthForNode(bounds);
        child.borderWidth = borderWidth * 0.9f;
        if (child.isLeaf()) {
            childBounds = new RectF(bounds.left + borderWidth, bounds.top + borderWidth,
                                    bounds.right - borderWidth, bounds.bottom - borderWidth);
        } else {
            childBounds = new RectF(bounds.left + borderWidth, bounds.top + borderWidth,
                                    bounds.right - borderWidth, bounds.bottom - borderWidth);
        }
        child.bounds = childBounds;
    }

}
