package com.joanzapata.android.treemap;

import android.graphics.Paint;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a node of the tree:
 * it can be either a directory or a file.
 */
public abstract class Node<T extends Node> implements Serializable {

    /** Number of characters after which the node's description is chopped of. */
    private static final int DESCRIPTION_MAX_SIZE = 30;

    private static final int NAME_MAX_SIZE = 15;

    /** Size of the node, either computed by summing its childs or directly set. */
    private final long size;

    /** List of all the children of this node, sorted by size. */
    private final List<T> childs;

    /** "static" comparator used to sort nodes by size easily. */
    private static Comparator<Node> NODE_COMPARATOR = new Comparator<Node>() {
        @Override public int compare(Node a, Node b) {
            // Sorts largest first and treats equal sizes as equal. The split in TreeMapAlgorithm
            // relies on this order, with the big nodes at the front.
            return a.getSize() == b.getSize() ? 0 : a.getSize() > b.getSize() ? -1 : 1;
        }
    };

    /** Display depth of the node in the tree. */
    private final int depth;

    /** Parent of the node. */
    private T parent;

    /** Number of files in total (recursive) */
    private int fileCount;

    NodeArea nodeArea;

    RectF bounds;
    float borderWidth;
    int bgColor = 0xFFFFFFFF;
    int fgColor = 0xFF000000;

    String cachedName = null;
    String cachedDescription = null;
    String cachedCenterName = null;

    private int layoutIDRefForCenterName = -1;
    private int layoutIDRefForName = -1;

    /**
     * Constructor for a leaf node.
     */
    public Node(long size, int depth) {
        this.size = size;
        this.depth = depth;
        this.childs = null;
        // A leaf counts as one file. A directory starts at 0 and adds its children's counts, so it
        // only counts the leaves below it.
        this.fileCount = 1;
        this.nodeArea = new NodeArea(this);
    }

    /**
     * Constructor for a directory node.
     */
    public Node(List<T> childs, int depth) {
        this.depth = depth;
        this.nodeArea = new NodeArea(this);
        // The size is summed before zero-sized children are filtered out. Those children add
        // nothing, so the total stays the same.
        this.size = makeSizeSum(childs);
        // The caller's list is stored without a copy. The sort and filter below therefore reorder
        // and shrink that same list in place.
        this.childs = childs;

        for (T child : this.childs)
            this.fileCount += child.getFileCount();

        // Determine each child's parent
        for (Node child : childs) child.parent = this;

        // Sorts childs by size
        Collections.sort(this.childs, NODE_COMPARATOR);

        // Removes empty childs
        filterZeroSized(this.childs);
    }

    /**
     * Return wether this node is a leaf, ie not a directory.
     */
    public boolean isLeaf() {
        // Only a node built with the leaf constructor has null childs. A directory with an empty
        // list is not a leaf.
        return childs == null;
    }

    /**
     * Computes the size of this directory, by adding the size of each of its children.
     *
     * @param childs List of all the children of this node
     * @return Size of current node as a sum of its children
     */
    private long makeSizeSum(List<T> childs) {
        long size = 0;
        for (T child : childs) size += ((Node) child).size;
        return size;
    }

    /**
     * Removes all child nodes which are empty (size == 0)
     *
     * @param childs List of all the children of this node
     */
    private void filterZeroSized(List<T> childs) {
        for (int i = 0; i < childs.size(); i++) {
            if (childs.get(i).getSize() == 0) {
                // Step back one index so that the element shifted into slot i is checked on the
                // next pass.
                childs.remove(i--);
            }
        }
    }

    /** Getters */
    public long getSize() { return size; }
    public List<T> getChilds() { return childs; }
    public T getParent() { return parent; }

    String getCachedName(Paint textPaint, float availableWidth, int layoutIdentifier) {
        // The cached label is rebuilt whenever the layout identifier differs from the one it was
        // built for. The initial -1 never matches an identifier handed out by TreeMapAlgorithm,
        // which start at 1.
        if (cachedName == null || layoutIdentifier != layoutIDRefForName) {
            cachedName = getLabelForWidth(textPaint, availableWidth);
            layoutIDRefForName = layoutIdentifier;
        }
        return cachedName;
    }

    String getCachedCenterName(Paint textPaint, float availableWidth, int layoutIdentifier) {
        if (cachedCenterName == null || layoutIdentifier != layoutIDRefForCenterName) {
            cachedCenterName = getLabelForWidth(textPaint, availableWidth);
            layoutIDRefForCenterName = layoutIdentifier;
        }
        return cachedCenterName;
    }


    String getCachedDescription() {
        if (cachedDescription == null) {
            // Keeps 27 characters plus "..". A 40-character description becomes 29 characters.
            if (getDescription().length() > DESCRIPTION_MAX_SIZE)
                cachedDescription = getDescription().substring(0, DESCRIPTION_MAX_SIZE - 3) + "..";
            else
                cachedDescription = getDescription();
        }
        return cachedDescription;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public int getFileCount() {
        return fileCount;
    }

    /** Methods to be implemented */
    public abstract String getName();
    protected abstract String getFullName();
    public abstract String getDescription();

    /**
     * Finds and returns the sub-string from the start of NAME
     * with a width that fits the given width.
     */
    private String getLabelForWidth(Paint textPaint, float width) {
        int i;
        int stringLength = getName().length();
        // Stops at the first prefix (i + 1 characters) wider than the width, then keeps 3
        // characters fewer to leave room for "..". If every prefix fits, i ends at the full
        // length and the whole name is returned.
        for (i = 0; i < stringLength; i++) {
            float textWidth = textPaint.measureText(getName().substring(0, i + 1));
            if (textWidth > width) {
                i -= 2;
                break;
            }
        }
        // Always shows at least one character of a name that has one, even when nothing fits.
        if (i < 1) {
            i = Math.min(1, stringLength);
        }
        // ".." is added only when at least two characters were cut. For "Documents", if the
        // 7-character prefix is too wide, i becomes 4 and the label is "Docu..".
        return getName().substring(0, i) + (i < stringLength - 1 ? ".." : "");
    }

}
