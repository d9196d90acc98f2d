package eu.hansolo.fx.gedit.geometry.tools;

/**
 * A mutable 2D point with public coordinates. Two points are equal when both coordinates are
 * equal, so a control point lying exactly on its anchor counts as the same point.
 */
public class Point {
    /**
     * The fields are public and hashCode depends on them, so a point held in a hash set or map
     * must not be moved.
     */
    public double x;
    public double y;


    // ******************** Constructors **************************************
    public Point(final double X, final double Y) {
        x = X;
        y = Y;
    }
    public Point(final Point POINT) {
        this(POINT.x, POINT.y);
    }


    // ******************** Methods *******************************************
    public double getX() { return x; }

    public double getY() { return y; }

    public void set(final double X, final double Y) {
        x = X;
        y = Y;
    }
    public void set(final Point POINT) { set(POINT.x, POINT.y); }

    /**
     * Returns a new point this - POINT; neither point is changed.
     */
    public Point subtract(final Point POINT) { return new Point(x - POINT.x, y - POINT.y); }

    /**
     * Math.hypot avoids overflow and underflow in the squared differences.
     */
    public double distanceTo(final Point POINT) { return Math.hypot(POINT.x - x, POINT.y - y); }

    @Override public boolean equals(final Object OBJ) {
        if (this == OBJ) { return true; }
        if (!(OBJ instanceof Point)) { return false; }
        final Point p = (Point) OBJ;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    /**
     * The hash uses the same coordinates as equals, so equal points give equal hashes.
     */
    @Override public int hashCode() { return 31 * Double.hashCode(x) + Double.hashCode(y); }
}
