package eu.hansolo.fx.gedit.tools.simplify;

import eu.hansolo.fx.gedit.geometry.tools.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Ramer-Douglas-Peucker simplification of a polyline.
 */
public class RamerDouglasPeucker {

    /**
     * Keeps the first and the last point and, recursively, every point farther than EPSILON from
     * the line through the ends of its section. For example, with EPSILON 1 the points (0,0),
     * (5,0.5), (10,0) become (0,0), (10,0). Lists of fewer than three points come back as a copy.
     */
    public static List<Point> douglasPeucker(final List<Point> POINTS, final double EPSILON) {
        final List<Point> result = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (null == POINTS || POINTS.isEmpty()) { return result; }
        if (POINTS.size() < 3) {
            result.addAll(POINTS);
            return result;
        }
        // simplify never adds a section's end point, so the last point is added here once. A split
        // point ends one half and starts the next, so it is also kept once.
        simplify(POINTS, 0, POINTS.size() - 1, EPSILON, result);
        result.add(POINTS.get(POINTS.size() - 1));
        return result;
    }

    // Adds the kept points of the section [start, end), i.e. without the end point.
    private static void simplify(final List<Point> points, final int start, final int end, final double epsilon, final List<Point> result) {
        double maxDistance = 0;
        int    index       = start;
        for (int i = start + 1 ; i < end ; i++) {
            double distance = perpendicularDistance(points.get(i), points.get(start), points.get(end));
            if (distance > maxDistance) {
                maxDistance = distance;
                index       = i;
            }
        }
        // The comparison is strict, so a point exactly EPSILON away is dropped: with EPSILON 0.5
        // the point (5,0.5) goes too.
        if (maxDistance > epsilon) {
            simplify(points, start, index, epsilon, result);
            simplify(points, index, end, epsilon, result);
        } else {
            result.add(points.get(start));
        }
    }

    // Distance of p to the line through a and b, or to a if a and b coincide.
    private static double perpendicularDistance(final Point p, final Point a, final Point b) {
        final double dx     = b.getX() - a.getX();
        final double dy     = b.getY() - a.getY();
        final double length = Math.hypot(dx, dy);
        if (length == 0) { return Math.hypot(p.getX() - a.getX(), p.getY() - a.getY()); }
        // Cross product over the base length. For a (0,0), b (10,0) and p (5,0.5): |0 - 10*0.5 + 0
        // - 0| / 10 = 0.5.
        return Math.abs(dy * p.getX() - dx * p.getY() + b.getX() * a.getY() - b.getY() * a.getX()) / length;
    }
}
