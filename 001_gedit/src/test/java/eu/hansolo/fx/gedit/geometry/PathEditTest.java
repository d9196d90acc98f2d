/*
 * Drives tryToAddPoint and tryToRemovePoint on a 100 by 100 square and on a single cubic, checking
 * the flat x,y point array after each step.
 */
package eu.hansolo.fx.gedit.geometry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;


/**
 * Point editing as the Editor does it: adding and removing points.
 */
class PathEditTest {

    /**
     * The square's points run (0,0), (100,0), (100,100), (0,100), as the first assertion below
     * shows.
     */
    private static Path square() { return new Rectangle(0, 0, 100, 100).getAsPath(); }

    @Test void addedPointSplitsTheNearestEdgeIncludingTheClosingOne() {
        final Path path = square();
        // (50,1) is nearest the top edge, so it goes between (0,0) and (100,0).
        path.tryToAddPoint(50, 1);
        assertArrayEquals(new double[] { 0, 0, 50, 1, 100, 0, 100, 100, 0, 100 }, path.getPointsNoClone());
        // (1,50) is nearest the closing edge from (0,100) back to (0,0), so it is appended as the
        // last pair, at indices 10 and 11.
        path.tryToAddPoint(1, 50);
        assertEquals(6, path.getNumberOfPoints());
        assertEquals(1, path.getPointsNoClone()[10]);
        assertEquals(50, path.getPointsNoClone()[11]);
        // an existing anchor is not added again
        path.tryToAddPoint(100, 100);
        assertEquals(6, path.getNumberOfPoints());
    }

    @Test void pointAddedOnACurveSplitsItWithoutChangingTheOutline() {
        final Path path = new Path();
        path.appendSVGPath("M0 0 C0 50 100 50 100 0");
        final RectBounds before = path.getBounds();
        // (50,37.5) is the curve at t 0.5: y = 0.375*50 + 0.375*50 and x = 0.375*100 + 0.125*100;
        // the split gives two cubics, 7 points or 14 numbers, with the new anchor at indices 6 and
        // 7.
        path.tryToAddPoint(50, 37.5);
        final double[] points = path.getPointsNoClone();
        assertEquals(14, points.length);
        assertArrayEquals(new double[] { 50, 37.5 }, new double[] { points[6], points[7] }, 1e-9);
        assertArrayEquals(new double[] { 100, 0 }, new double[] { points[12], points[13] });
        assertEquals(before.getMaxY(), path.getBounds().getMaxY(), 1e-9);
    }

    @Test void removingAnAnchorDropsItsSegmentAndRemovingTheStartMovesIt() {
        final Path path = square();
        // Dropping (100,0) joins (0,0) straight to (100,100).
        path.tryToRemovePoint(100, 0);
        assertArrayEquals(new double[] { 0, 0, 100, 100, 0, 100 }, path.getPointsNoClone());
        path.tryToRemovePoint(0, 0);
        assertArrayEquals(new double[] { 100, 100, 0, 100 }, path.getPointsNoClone());
        final PathIterator pi = path.getPathIterator(null);
        // After the start is removed, (100,100) becomes the path's move-to.
        assertEquals(PathIterator.MOVE_TO, pi.currentSegment(new double[6]));
        // a point that is no anchor leaves the path as it is
        path.tryToRemovePoint(5, 5);
        assertEquals(2, path.getNumberOfPoints());
    }
}
