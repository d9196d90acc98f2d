package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;


/**
 * Bounds after the transforms GNode and Editor apply: rotate about the centre, flip, resize about
 * a pivot.
 */
class AffineTransformTest {

    private static void assertBounds(final double minX, final double minY, final double maxX, final double maxY, final RectBounds b) {
        assertArrayEquals(new double[] { minX, minY, maxX, maxY }, new double[] { b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY() }, 1e-9);
    }

    @Test void rotationAboutTheCentreSwapsWidthAndHeightAndGivesTheAngleBack() {
        final Path   path     = new Rectangle(0, 0, 100, 50).getAsPath();
        final Affine rotation = new Affine();
        rotation.rotate(Math.toRadians(90), 50, 25);
        final Path rotated = (Path) rotation.createTransformedShape(path);
        assertBounds(25, -25, 75, 75, rotated.getBounds());
        assertBounds(0, 0, 100, 50, path.getBounds());
        // GNode.setTransform reads the angle back as atan2(-mxy, mxx)
        assertEquals(90, Math.toDegrees(Math.atan2(-rotation.getMxy(), rotation.getMxx())), 1e-9);
        // iterating with the transform gives the rotated points without changing the path
        final double[] seg = new double[6];
        path.getPathIterator(rotation).currentSegment(seg);
        assertArrayEquals(new double[] { 75, -25 }, new double[] { seg[0], seg[1] }, 1e-9);
    }

    @Test void flipMirrorsAboutTheOwnCentre() {
        final Path   path = new Rectangle(10, 0, 30, 20).getAsPath();
        final Affine flip = Affine.getScaleInstance(-1, 1);
        flip.translate(-path.getBounds().getCenterX() * 2, 0);
        path.transform(flip);
        assertBounds(10, 0, 40, 20, path.getBounds());
        assertEquals(40, path.getPointsNoClone()[0], 1e-9);
    }

    @Test void resizeAboutTheBottomEdgeKeepsItInPlace() {
        final Path   path      = new Rectangle(0, 0, 40, 100).getAsPath();
        final Affine transform = new Affine();
        transform.translate(20, 100);
        transform.scale(1, 1.1);
        transform.translate(-20, -100);
        final Path resized = (Path) transform.createTransformedShape(path);
        assertBounds(0, -10, 40, 100, resized.getBounds());
        resized.translate(5, 10);
        assertBounds(5, 0, 45, 110, resized.getBounds());
    }
}
