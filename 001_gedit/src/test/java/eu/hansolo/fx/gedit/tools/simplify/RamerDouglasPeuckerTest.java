/*
 * Checks that douglasPeucker drops points within epsilon of the simplified line.
 */
package eu.hansolo.fx.gedit.tools.simplify;

import eu.hansolo.fx.gedit.geometry.tools.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;


class RamerDouglasPeuckerTest {
    @Test void dropsPointsCloserThanEpsilon() {
        List<Point> line = List.of(new Point(0, 0), new Point(5, 0.5), new Point(10, 0), new Point(10, 4), new Point(10.2, 8),
                                   new Point(10, 12));
        // At epsilon 1.0 the offsets of (5,0.5) and (10.2,8) stay below 1, so only the start, the
        // corner (10,0) and the end remain.
        assertEquals(List.of(new Point(0, 0), new Point(10, 0), new Point(10, 12)), RamerDouglasPeucker.douglasPeucker(line, 1.0));
        // (5,0.5) stays once epsilon is below its 0.5 offset
        assertEquals(5, RamerDouglasPeucker.douglasPeucker(line, 0.1).size());
    }
}
