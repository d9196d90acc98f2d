/*
 * Checks the two hit tests the editor relies on: whether a point lies inside a path with an inner
 * subpath, under either winding rule, and how RectBounds intersects and contains treat touching
 * edges and inverted bounds.
 */
package eu.hansolo.fx.gedit.geometry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/**
 * Hit tests as the Editor uses them: the winding rule and the viewport filter.
 */
class PathContainmentTest {

    @Test void windingRuleDecidesWhetherAnInnerSubpathIsAHole() {
        final Path frame = new Path();
        // Both squares run in the same direction, so with the default rule the inner one adds to
        // the outer and (15,15) counts as filled; even-odd counts two crossings there and makes it
        // a hole.
        frame.appendSVGPath("M0 0 H30 V30 H0 Z M10 10 H20 V20 H10 Z");
        assertTrue(frame.contains(15, 15));
        frame.setWindingRule(Path.WindingRule.WIND_EVEN_ODD);
        assertFalse(frame.contains(15, 15));
        assertTrue(frame.contains(5, 5));
    }

    @Test void viewportFilterCountsTouchingBoundsAndSeededBoundsAreEmpty() {
        final RectBounds viewport = new RectBounds(0, 0, 100, 100);
        // Bounds that only touch at x 100 count as intersecting; one pixel further right they do
        // not.
        assertTrue(viewport.intersects(new RectBounds(100, 50, 120, 60)));
        assertFalse(viewport.intersects(new RectBounds(101, 50, 120, 60)));
        // the MAX_VALUE/-1 seed of the selection bounds is empty until grown
        final RectBounds seed = new RectBounds(Double.MAX_VALUE, Double.MAX_VALUE, -1, -1);
        // With min above max the seed is empty, so it intersects nothing.
        assertFalse(viewport.intersects(seed));
        seed.setMinX(10); seed.setMinY(10); seed.setMaxX(20); seed.setMaxY(20);
        assertTrue(viewport.contains(seed));
        // A top at -5 sticks out above the viewport's top at 0, so containment fails.
        assertFalse(viewport.contains(new RectBounds(10, -5, 20, 20)));
    }
}
