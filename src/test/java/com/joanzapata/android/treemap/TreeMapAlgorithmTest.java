/*
 * Robolectric tests of the tree map's nodes and layout, with the expected numbers traced by hand.
 * TestNode makes a file from a size and a folder from child nodes; the layout tests pass a root
 * and a RectF to TreeMapAlgorithm.setVirtualOffsetsFromSizes and then check each node's bounds
 * field with assertRect.
 */
package com.joanzapata.android.treemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies working RectF, Paint and Context classes, whose plain android.jar bodies
 * only throw.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeMapAlgorithmTest {

    static class TestNode extends Node<TestNode> {
        TestNode(long size) {
            super(size, 1);
        }

        TestNode(TestNode... childs) {
            // Copying into an ArrayList gives a list that can change size, which the fixed-size
            // list from Arrays.asList cannot.
            super(new ArrayList<TestNode>(Arrays.asList(childs)), 0);
        }

        @Override public String getName() {
            return "node";
        }

        @Override protected String getFullName() {
            return "node";
        }

        @Override public String getDescription() {
            return "";
        }
    }

    private static void assertRect(float l, float t, float r, float b, RectF actual) {
        assertEquals(l, actual.left, 0.01f);
        assertEquals(t, actual.top, 0.01f);
        assertEquals(r, actual.right, 0.01f);
        assertEquals(b, actual.bottom, 0.01f);
    }

    @Test
    public void aFolderSortsItsChildrenBiggestFirstDropsEmptyOnesAndCountsItsFiles() {
        TestNode small = new TestNode(10);
        TestNode big = new TestNode(30);
        // With no arguments the varargs constructor runs, so this is a folder with no children,
        // which the test expects to be dropped from the list and not counted as a leaf.
        TestNode emptyFolder = new TestNode();
        TestNode folder = new TestNode(small, emptyFolder, big);
        assertEquals(Arrays.asList(big, small), folder.getChilds());
        assertEquals(40, folder.getSize());
        assertEquals(2, folder.getFileCount());
        assertSame(folder, big.getParent());
        assertTrue(folder.isRoot());
        assertFalse(emptyFolder.isLeaf());
        assertTrue(big.isLeaf());
    }

    @Test
    public void theSplitPutsTheNodeThatCrossesHalfOnTheOtherSideOfACutAlongTheLongerSide() {
        TestNode fifty = new TestNode(50);
        TestNode thirty = new TestNode(30);
        TestNode twenty = new TestNode(20);
        TestNode root = new TestNode(fifty, thirty, twenty);
        int id = TreeMapAlgorithm.setVirtualOffsetsFromSizes(root, new RectF(0, 0, 300, 100));
        // Each call is expected to return one more than the call before it, so laying out the same
        // tree twice gives id and then id + 1.
        assertEquals(id + 1, TreeMapAlgorithm.setVirtualOffsetsFromSizes(root, new RectF(0, 0, 300, 100)));
        // {50} | {30, 20}: cut at x = 150; then {30} | {20}: cut at 150 + 90.
        // A lone node keeps its area less a border of 2% of its mean side.
        assertRect(2.5f, 2.5f, 147.5f, 97.5f, fifty.bounds);
        // The {30} area runs from x 150 to 240 and is 100 high, so its mean side is 95 and its
        // border is 1.9.
        assertRect(151.9f, 1.9f, 238.1f, 98.1f, thirty.bounds);
        // {20} gets x 240 to 300, and its mean side (60 + 100) / 2 = 80 gives a border of 1.6.
        assertRect(241.6f, 1.6f, 298.4f, 98.4f, twenty.bounds);

        // In a 100 by 300 rect the longer side is vertical, so {50} takes y 0 to 150 with the same
        // 2.5 border.
        TreeMapAlgorithm.setVirtualOffsetsFromSizes(root, new RectF(0, 0, 100, 300));
        assertRect(2.5f, 2.5f, 97.5f, 147.5f, fifty.bounds);
    }

    @Test
    public void anEmptyNameGivesAnEmptyLabel() {
        TestNode node = new TestNode(5) {
            @Override public String getName() {
                return "";
            }
        };
        assertEquals("", node.getCachedName(new Paint(), 100, 1));
    }

    @Test
    public void aMapWithoutAClickListenerStillClearsItsFocus() {
        new TreeMap<TestNode>(RuntimeEnvironment.getApplication()).setFocusOn(null);
    }

    @Test
    public void aLoneFolderKeepsItsHeaderAboveItsChildren() {
        TestNode file = new TestNode(10);
        TestNode folder = new TestNode(file);
        TestNode root = new TestNode(folder);
        TreeMapAlgorithm.setVirtualOffsetsFromSizes(root, new RectF(0, 0, 200, 200));
        // The folder's bounds are the 200 by 200 rect less 4, which is 2% of its mean side of 200.
        assertRect(4, 4, 196, 196, folder.bounds);
        // The header takes the top 10% of the folder, so the file's area is 192 x 172.8 from
        // (4, 23.2), less its border (3.84 + 3.456) / 2.
        assertRect(4 + 3.648f, 23.2f + 3.648f, 196 - 3.648f, 196 - 3.648f, file.bounds);
    }
}
