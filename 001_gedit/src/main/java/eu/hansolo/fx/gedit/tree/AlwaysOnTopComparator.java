/*
 * Orders nodes so that alwaysOnTop ones come first: a flagged node compares as less than an
 * unflagged one, and two nodes with the same flag compare equal, so a stable sort keeps their
 * order.
 */
package eu.hansolo.fx.gedit.tree;

import eu.hansolo.fx.gedit.geometry.Shape;

import java.util.Comparator;

public class AlwaysOnTopComparator<T extends Shape> implements Comparator<GNode<T>> {

    public AlwaysOnTopComparator() {
    }

    @Override
    public int compare(final GNode<T> node1, final GNode<T> node2) {
        if (node1.isAlwaysOnTop() && node2.isAlwaysOnTop()) {
            return 0;
        } else if (node1.isAlwaysOnTop() && !node2.isAlwaysOnTop()) {
            return -1;
        } else if (!node1.isAlwaysOnTop() && node2.isAlwaysOnTop()){
            return 1;
        } else {
            return 0;
        }
    }
}
