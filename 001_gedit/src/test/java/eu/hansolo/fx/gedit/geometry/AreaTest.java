package eu.hansolo.fx.gedit.geometry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/**
 * The boolean operations of Editor.add/subtract/intersect/xor: Area of both shapes, then a new
 * Path from the result.
 */
class AreaTest {

    private static Path combine(final char op) {
        final Area area1 = new Area(new Rectangle(0, 0, 20, 20).getAsPath());
        final Area area2 = new Area(new Rectangle(10, 10, 20, 20).getAsPath());
        switch (op) {
            case '+' -> area1.add(area2);
            case '-' -> area1.subtract(area2);
            case '&' -> area1.intersect(area2);
            default  -> area1.exclusiveOr(area2);
        }
        return new Path(area1.copy());
    }

    @Test void unionCoversBothShapesOnly() {
        final Path union = combine('+');
        assertEquals(30, union.getBounds().getMaxX());
        assertTrue(union.contains(5, 5));
        assertTrue(union.contains(25, 25));
        assertFalse(union.contains(25, 5));
    }

    @Test void subtractIntersectAndXorCutTheOverlap() {
        final Path difference = combine('-');
        assertTrue(difference.contains(5, 5));
        assertFalse(difference.contains(15, 15));
        assertEquals(20, difference.getBounds().getMaxX());

        final Path overlap = combine('&');
        assertEquals(10, overlap.getBounds().getMinX());
        assertEquals(20, overlap.getBounds().getMaxY());

        final Path xor = combine('^');
        assertFalse(xor.contains(15, 15));
        assertTrue(xor.contains(25, 25));
    }
}
