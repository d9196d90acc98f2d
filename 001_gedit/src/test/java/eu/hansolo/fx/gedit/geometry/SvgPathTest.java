/*
 * Feeds SVG path strings through appendSVGPath and checks the resulting point array, the segment
 * types read back with PathIterator and the bounds. The cases cover relative commands, numbers
 * packed without separators, implicit lines, smooth curves, elliptical arcs and malformed data.
 */
package eu.hansolo.fx.gedit.geometry;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


/**
 * SVG path data as Demonstrator.init and GNode.setShapeFromSVG feed it into a Path.
 */
class SvgPathTest {

    private static Path svg(final String data) {
        final Path path = new Path();
        path.appendSVGPath(data);
        return path;
    }

    private static List<Integer> segmentTypes(final Path path) {
        final List<Integer> types = new ArrayList<>();
        final PathIterator  pi    = path.getPathIterator(null);
        // currentSegment returns the segment type and fills the reused buffer; only the types are
        // kept.
        for (double[] seg = new double[6] ; !pi.isDone() ; pi.next()) { types.add(pi.currentSegment(seg)); }
        return types;
    }

    private static void assertBounds(final double minX, final double minY, final double maxX, final double maxY, final RectBounds b) {
        assertArrayEquals(new double[] { minX, minY, maxX, maxY }, new double[] { b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY() }, 1e-6);
    }

    @Test void relativeCommandsGiveTheSamePointsAsAbsoluteOnes() {
        final Path absolute = svg("M 10 10 L 30 10 L 30 30 Z");
        // From (10,10), h20 and v20 reach (30,10) and (30,30), the same points as the absolute
        // form.
        final Path relative = svg("m10,10 h20 v20 z");
        assertArrayEquals(absolute.getPointsNoClone(), relative.getPointsNoClone());
        assertEquals(List.of(PathIterator.MOVE_TO, PathIterator.LINE_TO, PathIterator.LINE_TO, PathIterator.CLOSE), segmentTypes(relative));
    }

    @Test void packedNumbersImplicitLinesAndMoveAfterClose() {
        // "1.5.5" is two numbers, "-2e1" a third; pairs after a move are lines; ZM starts a new subpath
        final Path path = svg("M1.5.5-2e1 3ZM0,0 1 1");
        // Z adds no coordinates, only a CLOSE segment, so the array holds just the four pairs.
        assertArrayEquals(new double[] { 1.5, 0.5, -20, 3, 0, 0, 1, 1 }, path.getPointsNoClone());
        assertEquals(List.of(PathIterator.MOVE_TO, PathIterator.LINE_TO, PathIterator.CLOSE, PathIterator.MOVE_TO, PathIterator.LINE_TO), segmentTypes(path));
        // a relative move after Z starts from the closed subpath's start point
        assertArrayEquals(new double[] { 5, 5, 15, 5, 6, 7 }, svg("M5 5 L15 5 z m1 2").getPointsNoClone());
    }

    @Test void smoothCurvesMirrorThePreviousControlPoint() {
        // S reflects the previous second control point (15,10) about the end (20,20), giving
        // (25,30) as the fifth pair, at indices 8 and 9.
        final double[] cubic = svg("M0 0 C10 0 15 10 20 20 S30 40 40 40").getPointsNoClone();
        assertEquals(25, cubic[8]);
        assertEquals(30, cubic[9]);
        // t reflects the control (5,0) about (10,10) to (15,20), and its relative end 0,20 lands
        // at (10,30).
        final double[] quad = svg("M0 0 Q5 0 10 10 t0 20").getPointsNoClone();
        assertArrayEquals(new double[] { 0, 0, 5, 0, 10, 10, 15, 20, 10, 30 }, quad);
    }

    @Test void arcBecomesCubicsOnTheCircleEndingAtTheTarget() {
        // half circle from (0,0) to (20,0) with the sweep flag set runs through (10,-10) on screen
        final Path     path   = svg("M0 0 A10 10 0 0 1 20 0");
        final double[] points = path.getPointsNoClone();
        // The half circle is split into two cubics, so the first one ends at indices 6 and 7 and
        // the second at 12 and 13.
        assertEquals(List.of(PathIterator.MOVE_TO, PathIterator.BEZIER_TO, PathIterator.BEZIER_TO), segmentTypes(path));
        assertEquals(10, points[6], 1e-9);
        assertEquals(-10, points[7], 1e-9);
        assertEquals(20, points[12]);
        assertEquals(0, points[13]);
        assertEquals(-10, path.getBounds().getMinY(), 1e-6);
        // the flags pick the centre: small arc about (0,10), large arc about (10,0)
        assertBounds(0, 0, 10, 10, svg("M0 0 A10 10 0 0 1 10 10").getBounds());
        // The large arc runs three quarters of the way round (10,0) through (10,-10) and (20,0) to
        // (10,10), so it spans y from -10 to 10.
        assertBounds(0, -10, 20, 10, svg("M0 0 a10 10 0 1 1 10 10").getBounds());
    }

    @Test void malformedDataThrowsAndKeepsTheSegmentsRead() {
        final Path path = new Path();
        // Parsing stops at the x after L, but the move and the first line stay in the path, which
        // is two points.
        assertThrows(IllegalArgumentException.class, () -> path.appendSVGPath("M0 0 L10 10 L x"));
        assertEquals(2, path.getNumberOfPoints());
        // Data that starts with a line has no current point, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Path().appendSVGPath("L 10 10"));
    }
}
