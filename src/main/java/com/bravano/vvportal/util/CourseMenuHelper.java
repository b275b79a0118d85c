/*
 * Puts a course menu in depth-first tree order using only each item's nodeId, parentNodeId and
 * order. The items are first sorted by order. The roots are then walked in that order, and each
 * node's children are appended right after it, recursively.
 */
package com.bravano.vvportal.util;

import com.bravano.vvportal.viewer.course.model.CourseMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Puts a course menu in tree order.
 */
public class CourseMenuHelper {

    /**
     * Reorders the list in place: each node is followed by its children (by order), depth first.
     * Nodes whose parent is not in the list are the roots.
     */
    public static void sortMenu(ArrayList<CourseMenuItem> menu) {
        // An empty or one-item list is already in order.
        if (menu == null || menu.size() < 2) {
            return;
        }
        // A sorted copy. Collections.sort is stable, so items with equal order keep their list
        // positions.
        ArrayList<CourseMenuItem> byOrder = new ArrayList<>(menu);
        Collections.sort(byOrder, new Comparator<CourseMenuItem>() {
            @Override
            public int compare(CourseMenuItem a, CourseMenuItem b) {
                return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
            }
        });
        HashSet<Integer> nodeIds = new HashSet<>();
        for (CourseMenuItem item : byOrder) {
            nodeIds.add(item.nodeId);
        }
        ArrayList<CourseMenuItem> sorted = new ArrayList<>(menu.size());
        // Tracks placed items by reference, whatever equals the item class defines, so each item
        // object is added exactly once.
        Set<CourseMenuItem> placed = Collections.newSetFromMap(new IdentityHashMap<CourseMenuItem, Boolean>());
        for (CourseMenuItem item : byOrder) {
            // A node that names itself as parent also counts as a root. Example: nodes 1 (parent
            // 0), 2 (parent 1) and 3 (parent 1, lower order than 2), with 0 absent, come out as 1,
            // 3, 2.
            if (!nodeIds.contains(item.parentNodeId) || item.parentNodeId == item.nodeId) {
                addWithChildren(item, byOrder, sorted, placed);
            }
        }
        // Nodes caught in a parent cycle are kept, at the end.
        for (CourseMenuItem item : byOrder) {
            if (!placed.contains(item)) {
                addWithChildren(item, byOrder, sorted, placed);
            }
        }
        menu.clear();
        menu.addAll(sorted);
    }

    private static void addWithChildren(CourseMenuItem node, ArrayList<CourseMenuItem> byOrder,
                                        ArrayList<CourseMenuItem> sorted, Set<CourseMenuItem> placed) {
        // Set.add returns false for a node already placed; this also stops the recursion inside a
        // parent cycle.
        if (!placed.add(node)) {
            return;
        }
        sorted.add(node);
        for (CourseMenuItem child : byOrder) {
            // Children are scanned in byOrder, so siblings come out by order. The whole list is
            // scanned once per node, so the work grows with the square of the list size.
            if (child != node && child.parentNodeId == node.nodeId) {
                addWithChildren(child, byOrder, sorted, placed);
            }
        }
    }
}
