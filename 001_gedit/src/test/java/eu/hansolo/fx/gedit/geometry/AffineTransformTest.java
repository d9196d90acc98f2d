/*
 * Checks that a horizontal flip, built as a scale by -1 followed by a shift of twice the centre x,
 * leaves a shape on its own bounds instead of throwing it to negative x.
 */
package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;


/**
 * The flip transform of Editor.flipHorizontal: mirror, then shift back onto the own centre.
 */
class AffineTransformTest {

    private static void assertBounds(final double minX, final double minY, final double maxX, final double maxY, final RectBounds b) {
        assertArrayEquals(new double[] { minX, minY, maxX, maxY }, new double[] { b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY() }, 1e-9);
    }

    @Test void flipMirrorsAboutTheOwnCentre() {
        final Path   path = new Rectangle(10, 0, 30, 20).getAsPath();
        final Affine flip = Affine.getScaleInstance(-1, 1);
        // For the rectangle from x 10 to 40 the centre is 25, so the shift is -50; the results
        // show the shift applies before the mirror, turning x into 50 - x, so 10 goes to 40 and 40
        // to 10.
        flip.translate(-path.getBounds().getCenterX() * 2, 0);
        path.transform(flip);
        assertBounds(10, 0, 40, 20, path.getBounds());
        // The first point, the corner at (10,0), lands at x 40.
        assertEquals(40, path.getPointsNoClone()[0], 1e-9);
    }
}
