package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.tools.Point;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


class AlignmentTest {
    private static AlignPos post(final double x, final double y, final double lat, final double lon) {
        AlignPos pos = new AlignPos();
        pos.setXY(x, y);
        pos.setLatLon(lat, lon);
        return pos;
    }

    @Test void threePostsMapXyToLatLon() {
        Alignment alignment = new Alignment();
        // y grows downwards, latitude northwards; the image is turned against north.
        alignment.setAlignPoint1(post(0, 0, 52.0, 7.0));
        alignment.setAlignPoint2(post(200, 0, 51.9, 7.2));
        alignment.setAlignPoint3(post(0, 100, 51.95, 6.95));
        alignment.set();
        assertTrue(alignment.isAligned());

        Point p3 = alignment.xyToLatLon(0, 100);
        assertEquals(51.95, p3.getX(), 1e-9);
        assertEquals(6.95, p3.getY(), 1e-9);
        Point p = alignment.xyToLatLon(100, 50);
        assertEquals(51.925, p.getX(), 1e-9);
        assertEquals(7.075, p.getY(), 1e-9);
    }

    @Test void postsOnOneLineGiveNoAlignment() {
        Alignment alignment = new Alignment();
        alignment.setAlignPoint1(post(0, 0, 52.0, 7.0));
        alignment.setAlignPoint2(post(100, 100, 51.9, 7.1));
        alignment.setAlignPoint3(post(200, 200, 51.8, 7.2));
        alignment.set();
        assertFalse(alignment.isAligned());
        assertEquals(1, alignment.getScale());
    }
}
