/*
 * Checks that three alignment posts lying on one straight line in pixel space leave the Alignment
 * unaligned, with its scale left at 1.
 */
package eu.hansolo.fx.gedit.tools;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;


class AlignmentTest {
    /**
     * Builds a post from a pixel position and a latitude and longitude.
     */
    private static AlignPos post(final double x, final double y, final double lat, final double lon) {
        AlignPos pos = new AlignPos();
        pos.setXY(x, y);
        pos.setLatLon(lat, lon);
        return pos;
    }

    @Test void postsOnOneLineGiveNoAlignment() {
        Alignment alignment = new Alignment();
        alignment.setAlignPoint1(post(0, 0, 52.0, 7.0));
        alignment.setAlignPoint2(post(100, 100, 51.9, 7.1));
        // (0,0), (100,100) and (200,200) lie on one line, so the three posts span no triangle.
        alignment.setAlignPoint3(post(200, 200, 51.8, 7.2));
        alignment.set();
        assertFalse(alignment.isAligned());
        assertEquals(1, alignment.getScale());
    }
}
