/*
 * Tests Helper's clamp and hull routines. The L-shape test chains createConvexHull,
 * getPointsToCheck and reduceHull, so the reduced hull follows the notch that the convex hull
 * spans.
 */
package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.tools.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


class HelperTest {
    // An L: the square 0..20 without its upper right quarter (y down).
    private static final List<Point> L_SHAPE = List.of(new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(20, 10),
                                                       new Point(20, 20), new Point(0, 20));

    @Test void clampTakesMinMaxValue() {
        assertEquals(10, Helper.clamp(0, 10, 12));
        // -3 is below the lower bound 0, so clamp gives 0.
        assertEquals(0, Helper.clamp(0, 10, -3));
        assertEquals(1000L, Helper.clamp(0L, 1000L, 5000L));
    }

    @Test void convexHullDropsInnerAndEdgePoints() {
        List<Point> hull = Helper.createConvexHull(List.of(new Point(0, 0), new Point(10, 5), new Point(20, 0), new Point(20, 20),
                                                           new Point(10, 20), new Point(0, 20)));
        // (10,5) lies inside the square and (10,20) on its bottom edge, so only the four corners
        // remain.
        assertEquals(4, hull.size());
        assertTrue(hull.containsAll(List.of(new Point(0, 0), new Point(20, 0), new Point(20, 20), new Point(0, 20))));
    }

    @Test void reducedHullDigsIntoTheNotch() {
        List<Point> convexHull = Helper.createConvexHull(L_SHAPE);
        List<Point> inner      = Helper.getPointsToCheck(L_SHAPE, convexHull);
        // The convex hull runs from (10,0) straight to (20,10), which leaves (10,10) as the only L
        // point off it.
        assertEquals(List.of(new Point(10, 10)), inner);
        List<Point> hull = Helper.reduceHull(inner, convexHull);
        assertEquals(6, hull.size());
        // (15,5) lies in the missing upper right quarter, so the reduced hull must leave it out.
        assertFalse(Helper.isPointInPolygon(new Point(15, 5), hull));
        assertTrue(Helper.isPointInPolygon(new Point(5, 5), hull));
    }
}
