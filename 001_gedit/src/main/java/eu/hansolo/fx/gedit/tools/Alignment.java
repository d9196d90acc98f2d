package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.tools.Point;

/**
 * Maps image x/y to latitude/longitude by the affine map through three posts:
 * lat = a * x + b * y + c and lon = d * x + e * y + f. Three posts fix the six factors exactly,
 * so each post maps to its own lat/lon. Posts on one line fix no map and leave it unaligned.
 */
public class Alignment {
    private AlignPos alignPoint1;
    private AlignPos alignPoint2;
    private AlignPos alignPoint3;
    private boolean  aligned;
    private double   a, b, c, d, e, f;


    public Alignment() {
        reset();
    }


    public void setAlignPoint1(final AlignPos alignPoint1) { this.alignPoint1 = alignPoint1; }

    public void setAlignPoint2(final AlignPos alignPoint2) { this.alignPoint2 = alignPoint2; }

    public void setAlignPoint3(final AlignPos alignPoint3) { this.alignPoint3 = alignPoint3; }

    /**
     * Solves the map from the three posts as they are now (Cramer's rule); later moves of the
     * posts need another call.
     */
    public void set() {
        // aligned is cleared first, so any early return leaves it false. The factors from the last
        // successful solve stay in place, and xyToLatLon keeps using them.
        aligned = false;
        if (null == alignPoint1 || null == alignPoint2 || null == alignPoint3) { return; }
        final double x1 = alignPoint1.getX(), y1 = alignPoint1.getY();
        final double x2 = alignPoint2.getX(), y2 = alignPoint2.getY();
        final double x3 = alignPoint3.getX(), y3 = alignPoint3.getY();
        // Determinant of | x1 y1 1 ; x2 y2 1 ; x3 y3 1 |, twice the area of the post triangle.
        final double det = x1 * (y2 - y3) - y1 * (x2 - x3) + (x2 * y3 - x3 * y2);
        // Two posts at the same spot, or three on one line, make det 0.
        if (Math.abs(det) < 1e-12) { return; }
        final double[] latFactors = solve(x1, y1, x2, y2, x3, y3, alignPoint1.getLat(), alignPoint2.getLat(), alignPoint3.getLat(), det);
        final double[] lonFactors = solve(x1, y1, x2, y2, x3, y3, alignPoint1.getLon(), alignPoint2.getLon(), alignPoint3.getLon(), det);
        a = latFactors[0]; b = latFactors[1]; c = latFactors[2];
        d = lonFactors[0]; e = lonFactors[1]; f = lonFactors[2];
        aligned = true;
    }

    private static double[] solve(final double x1, final double y1, final double x2, final double y2, final double x3, final double y3,
                                  final double v1, final double v2, final double v3, final double det) {
        // Cramer's rule: this is det with the x column replaced by the values. For posts (0,0)=10,
        // (1,0)=11 and (0,1)=12, det is 1 and fx is 1.
        final double fx = (v1 * (y2 - y3) - y1 * (v2 - v3) + (v2 * y3 - v3 * y2)) / det;
        final double fy = (x1 * (v2 - v3) - v1 * (x2 - x3) + (x2 * v3 - x3 * v2)) / det;
        // This is det with the constant column replaced by the values. For the same posts fy is 2
        // and c is 10, so v = x + 2y + 10.
        final double c  = (x1 * (y2 * v3 - y3 * v2) - y1 * (x2 * v3 - x3 * v2) + v1 * (x2 * y3 - x3 * y2)) / det;
        return new double[] { fx, fy, c };
    }

    public boolean isAligned() { return aligned; }

    /**
     * The posts themselves are kept.
     */
    public void reset() {
        aligned = false;
        a = 0; b = 0; c = 0;
        d = 0; e = 0; f = 0;
    }

    /**
     * The lat/lon of an image position as Point(lat, lon).
     */
    public Point xyToLatLon(final double x, final double y) {
        // After reset, every position maps to (0, 0).
        return new Point(a * x + b * y + c, d * x + e * y + f);
    }

    /**
     * Degrees per pixel: the square root of the area factor |a * e - b * d| of the map, i.e. the
     * mean scale over both axes; 1 while not aligned.
     */
    public double getScale() {
        // For example a = e = 0.001 and b = d = 0 give 0.001 degrees per pixel.
        return aligned ? Math.sqrt(Math.abs(a * e - b * d)) : 1;
    }
}
