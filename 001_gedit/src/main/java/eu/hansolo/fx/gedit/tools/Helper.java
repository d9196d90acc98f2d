package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.Area;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.cornerradii.CornerRadii;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.VLineTo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;


/**
 * Static helpers: clamping, parsing, point and angle math, polygon tests, hulls, path building and
 * reading .gdt files.
 */
public class Helper {
    /**
     * Matches an optional sign, then digits with an optional point or comma fraction, or a bare
     * fraction such as ".5", then an optional exponent. "1,234" reads as 1.234.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?(\\d+([.,]\\d*)?|[.,]\\d+)([eE][-+]?\\d+)?");
    // Length of the cubic control arms for a quarter ellipse, 4/3 * (sqrt(2) - 1).
    private static final double  KAPPA          = 0.5522847498307936;
    // reduceHull digs an edge in toward an inner point while the edge is longer than this factor
    // times the distance of that point to the edge; a right-angled notch (edge = 2 x depth) is
    // dug in.
    private static final double  CONCAVITY      = 1.5;


    // ******************** Numbers *******************************************
    /**
     * Argument order is (min, max, value), e.g. clamp(0, 10, 12) gives 10.
     */
    public static double clamp(final double min, final double max, final double value) {
        // If min is greater than max, the min test wins, so the result can exceed max. A NaN value
        // fails both tests and is returned as NaN.
        if (value < min) { return min; }
        if (value > max) { return max; }
        return value;
    }
    public static long clamp(final long min, final long max, final long value) {
        if (value < min) { return min; }
        if (value > max) { return max; }
        return value;
    }

    /**
     * Only the lower limit, e.g. clampMin(1, 0.5) gives 1.
     */
    public static double clampMin(final double min, final double value) {
        // A NaN value is returned unchanged.
        return value < min ? min : value;
    }

    /**
     * The first number in a text such as "12.50 px" or "3,5 m" (a comma counts as decimal point);
     * 0 if there is none.
     */
    public static double getDoubleFromText(final String text) {
        if (null == text) { return 0; }
        final Matcher matcher = NUMBER_PATTERN.matcher(text);
        if (!matcher.find()) { return 0; }
        // Only the first match is used, e.g. "3 x 4" gives 3. "1e400" gives Infinity.
        return Double.parseDouble(matcher.group().replace(',', '.'));
    }

    /**
     * The multiple of STEP nearest to VALUE, e.g. roundTo(17, 5) gives 15; a step of 0 returns the
     * value unchanged.
     */
    public static double roundTo(final double value, final double step) {
        if (0 == Double.compare(step, 0)) { return value; }
        // Math.round rounds halves up: roundTo(2.5, 1) gives 3, and roundTo(-2.5, 1) gives -2. A
        // negative step gives the same result as a positive one.
        return Math.round(value / step) * step;
    }


    // ******************** Points and angles *********************************
    public static double distance(final double x1, final double y1, final double x2, final double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
    public static double distance(final Point p1, final Point p2) {
        return distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * Angle in degrees (0 to 360) of the point (x, y) seen from the centre (cx, cy), clockwise from
     * straight up on the y-down screen: a point right of the centre gives 90, one below it 180.
     */
    public static double getAngleFromXY(final double x, final double y, final double cx, final double cy) {
        // The arguments are swapped and y is negated, so 0 points straight up and the angle grows
        // clockwise. For the centre itself, atan2(0.0, -0.0) gives 180.
        final double angle = Math.toDegrees(Math.atan2(x - cx, -(y - cy)));
        // atan2 returns -180 to 180, which is shifted here into 0 to 360.
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * The point DISTANCE away from (x1, y1) in the direction of (x2, y2); for equal points the
     * start point.
     */
    public static Point pointOnLine(final double x1, final double y1, final double x2, final double y2, final double distance) {
        final double length = distance(x1, y1, x2, y2);
        if (0 == Double.compare(length, 0)) { return new Point(x1, y1); }
        // A negative distance goes away from (x2, y2), and a distance longer than the line goes
        // past it.
        final double factor = distance / length;
        return new Point(x1 + (x2 - x1) * factor, y1 + (y2 - y1) * factor);
    }

    public static Point getPointBetweenP1AndP2(final Point p1, final Point p2) {
        return new Point((p1.getX() + p2.getX()) / 2.0, (p1.getY() + p2.getY()) / 2.0);
    }

    /**
     * Rotates (x, y) by ANGLE degrees about (cx, cy); on the y-down screen a positive angle turns
     * clockwise, e.g. (1,0) by 90 about (0,0) gives (0,1).
     */
    public static Point rotatePointAroundRotationCenter(final double x, final double y, final double cx, final double cy, final double angle) {
        final double rad = Math.toRadians(angle);
        final double sin = Math.sin(rad);
        final double cos = Math.cos(rad);
        final double dx  = x - cx;
        final double dy  = y - cy;
        return new Point(cx + dx * cos - dy * sin, cy + dx * sin + dy * cos);
    }


    // ******************** Containment ***************************************
    /**
     * The edges count as inside.
     */
    public static boolean isInRectangle(final double x, final double y, final double minX, final double minY, final double maxX, final double maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Even-odd ray casting over the first NO_OF_POINTS corners of the polygon: a horizontal ray
     * from (x, y) that crosses its edges an odd number of times starts inside.
     */
    public static boolean isInPolygon(final double x, final double y, final int noOfPoints, final double[] pointsX, final double[] pointsY) {
        boolean inside = false;
        // j trails i, starting at the last corner, so the first pass tests the closing edge. With
        // noOfPoints 0 the result is false.
        for (int i = 0, j = noOfPoints - 1 ; i < noOfPoints ; j = i++) {
            // The strict > on both ends counts a corner lying on the ray once. Horizontal edges
            // fail this test, so the division never divides by 0. The right side is the x where
            // the edge crosses the line at y.
            if ((pointsY[i] > y) != (pointsY[j] > y) &&
                x < (pointsX[j] - pointsX[i]) * (y - pointsY[i]) / (pointsY[j] - pointsY[i]) + pointsX[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
    public static boolean isPointInPolygon(final Point point, final List<Point> polygon) {
        final int      noOfPoints = polygon.size();
        final double[] pointsX    = new double[noOfPoints];
        final double[] pointsY    = new double[noOfPoints];
        for (int i = 0 ; i < noOfPoints ; i++) {
            pointsX[i] = polygon.get(i).getX();
            pointsY[i] = polygon.get(i).getY();
        }
        return isInPolygon(point.getX(), point.getY(), noOfPoints, pointsX, pointsY);
    }

    /**
     * True if no part of the area of SHAPE_1 lies outside SHAPE_2 (curves included).
     */
    public static boolean isShape1InsideShape2(final Path shape1, final Path shape2) {
        final Area area = new Area(shape1);
        area.subtract(new Area(shape2));
        // An empty remainder means shape1 lies inside. Equal shapes give true.
        return isEmpty(area);
    }

    /**
     * True if the areas of both shapes have a part in common; touching edges do not count.
     */
    public static boolean shape1OverlapsShape2(final Shape shape1, final Shape shape2) {
        final Area area = new Area(shape1);
        area.intersect(new Area(shape2));
        return !isEmpty(area);
    }

    // An area without any segment encloses nothing.
    private static boolean isEmpty(final Area area) {
        // The identity transform leaves the segments as they are.
        return area.getPathIterator(new Affine()).isDone();
    }


    // ******************** Hulls *********************************************
    /**
     * Convex hull (Andrew's monotone chain) in counter-clockwise order for y up, without repeating
     * the first point and without points in the middle of a hull edge. Fewer than three distinct
     * points come back as they are.
     */
    public static List<Point> createConvexHull(final List<Point> points) {
        final List<Point> sorted = new ArrayList<>();
        for (Point p : points) {
            // Later duplicates are dropped and the first point at each position is kept, in a
            // quadratic scan.
            if (sorted.stream().noneMatch(s -> samePosition(s, p))) { sorted.add(p); }
        }
        // Zero to two distinct points come back in input order, unsorted.
        if (sorted.size() < 3) { return sorted; }
        // Sorting by x, then y, puts the leftmost-lowest point first; both hull halves rely on
        // this order.
        sorted.sort(Comparator.comparingDouble(Point::getX).thenComparingDouble(Point::getY));

        // The lower and upper halves together never hold more than 2n points.
        final Point[] hull = new Point[2 * sorted.size()];
        int k = 0;
        // lower hull
        for (Point p : sorted) {
            // <= 0 also drops collinear points, so points in the middle of an edge leave the hull.
            // For collinear input only the two end points remain.
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) { k--; }
            hull[k++] = p;
        }
        // upper hull
        for (int i = sorted.size() - 2, lowerSize = k + 1 ; i >= 0 ; i--) {
            final Point p = sorted.get(i);
            // lowerSize stops the upper half from removing points of the lower half. The scan
            // starts at size - 2 because the last point already ends the lower half.
            while (k >= lowerSize && cross(hull[k - 2], hull[k - 1], p) <= 0) { k--; }
            hull[k++] = p;
        }
        // The last point equals the first one.
        final List<Point> result = new ArrayList<>();
        // k - 1 leaves out the closing copy of the first point.
        for (int i = 0 ; i < k - 1 ; i++) { result.add(hull[i]); }
        return result;
    }

    /**
     * The points that are no corner of the hull, each position once: the inner points that
     * reduceHull may dig the hull in to.
     */
    public static List<Point> getPointsToCheck(final List<Point> points, final List<Point> convexHull) {
        final List<Point> pointsToCheck = new ArrayList<>();
        for (Point p : points) {
            // Positions are compared, so a copy of a hull corner counts as a corner.
            if (convexHull.stream().anyMatch(h -> samePosition(h, p))) { continue; }
            if (pointsToCheck.stream().anyMatch(c -> samePosition(c, p))) { continue; }
            pointsToCheck.add(p);
        }
        return pointsToCheck;
    }

    /**
     * Turns the convex hull into a tighter, concave outline: an edge is replaced by two edges
     * through the inner point nearest to it as long as the edge is longer than CONCAVITY times the
     * distance of that point, and the new edges cross no other edge. Repeats until no edge changes.
     */
    public static List<Point> reduceHull(final List<Point> pointsToCheck, final List<Point> convexHull) {
        final List<Point> hull  = new ArrayList<>(convexHull);
        final List<Point> inner = new ArrayList<>(pointsToCheck);
        // With fewer than three corners, an unchanged copy is returned.
        if (hull.size() < 3) { return hull; }
        boolean changed = true;
        // Each pass inserts at most one point and removes it from inner, so the loop ends after at
        // most inner.size() insertions and one pass without change.
        while (changed && !inner.isEmpty()) {
            changed = false;
            for (int i = 0 ; i < hull.size() ; i++) {
                final Point a       = hull.get(i);
                // The modulo closes the ring: the last edge runs back to the first corner.
                final Point b       = hull.get((i + 1) % hull.size());
                Point       nearest = null;
                double      minDist = Double.MAX_VALUE;
                for (Point p : inner) {
                    final double dist = distanceToSegment(p, a, b);
                    // The strict < keeps the first of several equally near points.
                    if (dist < minDist) {
                        minDist = dist;
                        nearest = p;
                    }
                }
                // For example, an edge 10 long and a point 4 away: 10 > 6, so the edge is dug in.
                // At 7 away, 10 <= 10.5, so it is skipped.
                if (null == nearest || distance(a, b) <= CONCAVITY * minDist) { continue; }
                // Both new edges are tested against the hull as it stands now.
                if (crossesHull(hull, i, a, nearest) || crossesHull(hull, i, nearest, b)) { continue; }
                // The point goes between a and b, so the edge a-b becomes a-nearest-b.
                hull.add(i + 1, nearest);
                // remove uses Point.equals, so it removes the first point at the same position.
                inner.remove(nearest);
                changed = true;
                // The insert shifts the indices, so the scan restarts from edge 0.
                break;
            }
        }
        return hull;
    }

    private static boolean samePosition(final Point p1, final Point p2) {
        // Same rule as Point.equals: NaN matches NaN, and 0.0 differs from -0.0.
        return 0 == Double.compare(p1.getX(), p2.getX()) && 0 == Double.compare(p1.getY(), p2.getY());
    }

    // > 0 if o -> a -> b turns counter-clockwise (for y up)
    private static double cross(final Point o, final Point a, final Point b) {
        // The value is twice the signed area of the triangle; 0 means the three points lie on one
        // line.
        return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
    }

    private static double distanceToSegment(final Point p, final Point a, final Point b) {
        final double dx     = b.getX() - a.getX();
        final double dy     = b.getY() - a.getY();
        final double length = dx * dx + dy * dy;
        // t is clamped to 0 to 1, so the distance is to the segment, not the whole line. A
        // zero-length segment measures to a.
        final double t      = 0 == Double.compare(length, 0) ? 0 : clamp(0, 1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / length);
        return distance(p.getX(), p.getY(), a.getX() + t * dx, a.getY() + t * dy);
    }

    // True if the segment p-q properly crosses an edge of the hull other than edge EDGE_INDEX and
    // the edges next to it (those share the end points).
    private static boolean crossesHull(final List<Point> hull, final int edgeIndex, final Point p, final Point q) {
        final int size = hull.size();
        for (int i = 0 ; i < size ; i++) {
            // The edge and its two neighbours are skipped. With three corners that skips every
            // edge, so the result is always false.
            if (i == edgeIndex || i == (edgeIndex + 1) % size || i == (edgeIndex - 1 + size) % size) { continue; }
            final Point c = hull.get(i);
            final Point d = hull.get((i + 1) % size);
            final double d1 = cross(p, q, c);
            final double d2 = cross(p, q, d);
            final double d3 = cross(c, d, p);
            final double d4 = cross(c, d, q);
            // Strict signs: touching an edge, or running along it, does not count as crossing.
            if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) { return true; }
        }
        return false;
    }


    // ******************** Paths *********************************************
    /**
     * The outline of a JavaFX path (e.g. a jsilhouette shape) as gedit Path. Relative elements are
     * made absolute (Path.appendSVGPath turns the arcs into cubic curves); the even-odd fill rule is
     * kept.
     */
    public static Path createPathFromFxPath(final javafx.scene.shape.Path fxPath) {
        final StringBuilder svg    = new StringBuilder();
        double              x      = 0, y = 0;       // current point
        double              startX = 0, startY = 0;  // start of the current sub path
        for (PathElement element : fxPath.getElements()) {
            // Relative elements add the current point; absolute ones add 0.
            final double ox = element.isAbsolute() ? 0 : x;
            final double oy = element.isAbsolute() ? 0 : y;
            if (element instanceof MoveTo moveTo) {
                x = ox + moveTo.getX(); y = oy + moveTo.getY();
                // The start point is kept for ClosePath.
                startX = x; startY = y;
                appendSvg(svg, "M", x, y);
            } else if (element instanceof LineTo lineTo) {
                x = ox + lineTo.getX(); y = oy + lineTo.getY();
                appendSvg(svg, "L", x, y);
            } else if (element instanceof HLineTo hLineTo) {
                // HLineTo keeps the current y, and VLineTo keeps the current x.
                x = ox + hLineTo.getX();
                appendSvg(svg, "L", x, y);
            } else if (element instanceof VLineTo vLineTo) {
                y = oy + vLineTo.getY();
                appendSvg(svg, "L", x, y);
            } else if (element instanceof QuadCurveTo quad) {
                appendSvg(svg, "Q", ox + quad.getControlX(), oy + quad.getControlY(), ox + quad.getX(), oy + quad.getY());
                // The current point moves only after the curve has been written, because the
                // control points use the old offset.
                x = ox + quad.getX(); y = oy + quad.getY();
            } else if (element instanceof CubicCurveTo cubic) {
                appendSvg(svg, "C", ox + cubic.getControlX1(), oy + cubic.getControlY1(), ox + cubic.getControlX2(), oy + cubic.getControlY2(), ox + cubic.getX(), oy + cubic.getY());
                x = ox + cubic.getX(); y = oy + cubic.getY();
            } else if (element instanceof ArcTo arc) {
                // The two flags must be written as 0 or 1, not as decimal numbers.
                appendSvg(svg, "A", arc.getRadiusX(), arc.getRadiusY(), arc.getXAxisRotation());
                svg.append(arc.isLargeArcFlag() ? "1 " : "0 ").append(arc.isSweepFlag() ? "1" : "0");
                // The empty command writes only the end point, giving e.g. "A 5.0 5.0 0.0 1 0 10.0
                // 0.0 ". Other element types are skipped.
                appendSvg(svg, "", ox + arc.getX(), oy + arc.getY());
                x = ox + arc.getX(); y = oy + arc.getY();
            } else if (element instanceof ClosePath) {
                svg.append("Z ");
                // ClosePath returns the current point to the sub path start, so a relative element
                // after Z is measured from there.
                x = startX; y = startY;
            }
        }
        final Path path = new Path();
        // trim removes the trailing space left by appendSvg.
        path.appendSVGPath(svg.toString().trim());
        path.setWindingRule(javafx.scene.shape.FillRule.EVEN_ODD == fxPath.getFillRule() ? Path.WindingRule.WIND_EVEN_ODD : Path.WindingRule.WIND_NON_ZERO);
        return path;
    }

    private static void appendSvg(final StringBuilder svg, final String command, final double... coordinates) {
        svg.append(command);
        for (double c : coordinates) { svg.append(' ').append(c); }
        svg.append(' ');
    }

    /**
     * Rectangle with elliptic corners, each with its own horizontal and vertical radius; radii are
     * limited to half the width and half the height.
     */
    public static Path createRoundedRectangle(final double x, final double y, final double width, final double height, final CornerRadii radii) {
        // For example, width 100 with a radius of 80 gives 50. Negative radii become 0.
        final double maxH = width / 2.0;
        final double maxV = height / 2.0;
        final double tlh  = clamp(0, maxH, radii.getTopLeftHorizontal()),     tlv = clamp(0, maxV, radii.getTopLeftVertical());
        final double trh  = clamp(0, maxH, radii.getTopRightHorizontal()),    trv = clamp(0, maxV, radii.getTopRightVertical());
        final double brh  = clamp(0, maxH, radii.getBottomRightHorizontal()), brv = clamp(0, maxV, radii.getBottomRightVertical());
        final double blh  = clamp(0, maxH, radii.getBottomLeftHorizontal()),  blv = clamp(0, maxV, radii.getBottomLeftVertical());
        final double maxX = x + width;
        final double maxY = y + height;

        final Path path = new Path();
        // The path starts just right of the top-left corner and runs clockwise on the y-down
        // screen.
        path.moveTo(x + tlh, y);
        path.lineTo(maxX - trh, y);
        // Each control arm is KAPPA times the radius along the tangent, e.g. about 5.52 for a
        // radius of 10.
        path.curveTo(maxX - trh + trh * KAPPA, y, maxX, y + trv - trv * KAPPA, maxX, y + trv);
        path.lineTo(maxX, maxY - brv);
        path.curveTo(maxX, maxY - brv + brv * KAPPA, maxX - brh + brh * KAPPA, maxY, maxX - brh, maxY);
        path.lineTo(x + blh, maxY);
        path.curveTo(x + blh - blh * KAPPA, maxY, x, maxY - blv + blv * KAPPA, x, maxY - blv);
        path.lineTo(x, y + tlv);
        // The last curve ends at the start point, so closePath adds no visible line.
        path.curveTo(x, y + tlv - tlv * KAPPA, x + tlh - tlh * KAPPA, y, x + tlh, y);
        path.closePath();
        return path;
    }

    /**
     * Rebuilds the shape of a rounded-rectangle node from its unrotated bounds and the given radii,
     * keeping its rotation.
     */
    public static void updateRoundedRectNode(final GNode<Path> node, final CornerRadii radii) {
        if (null == node || null == node.getShape()) { return; }
        final Path   shape = node.getShape();
        final double angle = node.getRotationAngle();
        // Both turns use the centre of the rotated bounds, so the rebuilt shape lands where the
        // old one was.
        final double rotX  = shape.getBounds().getCenterX();
        final double rotY  = shape.getBounds().getCenterY();
        // The outline is turned back about its bounds centre, rebuilt in the unrotated bounds and
        // turned forward about the same centre.
        final Affine deRotation = new Affine();
        deRotation.rotate(Math.toRadians(-angle), rotX, rotY);
        // Only a copy is turned back; the node's shape is not changed here.
        final RectBounds bounds = deRotation.createTransformedShape(shape).getBounds();
        Path path = createRoundedRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight(), radii);
        // An angle of exactly 0 skips the turn.
        if (0 != Double.compare(angle, 0)) {
            final Affine rotation = new Affine();
            rotation.rotate(Math.toRadians(angle), rotX, rotY);
            path.transform(rotation);
        }
        path.setRotationAngle(shape.getRotationAngle());
        // This is a reference test, so another CornerRadii holding equal values is still set
        // again.
        if (radii != node.getCornerRadii()) { node.setCornerRadii(radii, false); }
        node.setShape(path, true);
    }

    /**
     * Union of the bounds of all nodes; null for a null or empty list.
     */
    public static RectBounds getBoundsFromNodes(final List<GNode<Path>> nodes) {
        // The result is null, not an empty box, for a null or empty list.
        if (null == nodes || nodes.isEmpty()) { return null; }

        // The min values start at +MAX and the max values at -MAX, so the first node's bounds
        // always replace them.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (GNode<Path> n : nodes) {
            // The list must not hold null nodes.
            RectBounds nodeBounds = n.getBounds();
            minX = Math.min(minX, nodeBounds.getMinX());
            minY = Math.min(minY, nodeBounds.getMinY());
            maxX = Math.max(maxX, nodeBounds.getMaxX());
            maxY = Math.max(maxY, nodeBounds.getMaxY());
        }
        return new RectBounds(minX, minY, maxX, maxY);
    }


    // ******************** .gdt files ****************************************
    /**
     * Reads the JSON that Editor.saveFile writes: info, the two scale posts, the scaling, the
     * optional Base64 PNG "imageBytes" and the nested "nodes" with their ids, names, flags,
     * colours, line style, rotation and path elements. Corner radii and scale factors are not in
     * the file; nodes get the defaults. Malformed JSON throws an IllegalArgumentException.
     */
    public static DTO buildFromJson(final String jsonText) {
        final JSONObject json;
        try {
            // parse returns Object, so a top-level array or value makes the cast throw; that is
            // wrapped below.
            json = (JSONObject) new JSONParser().parse(jsonText);
        } catch (ParseException | ClassCastException e) {
            // Only the parse and the top-level cast are wrapped. Wrong types or names further in
            // throw their own exceptions.
            throw new IllegalArgumentException("No valid gdt file: " + e, e);
        }
        final String   info            = (String) json.get("info");
        final AlignPos scalePos1       = readAlignPos((JSONObject) json.get("scalePos1"));
        final AlignPos scalePos2       = readAlignPos((JSONObject) json.get("scalePos2"));
        // json-simple gives Long for whole numbers and Double otherwise, so any Number is
        // accepted.
        final double   scalingInMeters = getDouble(json, "scalingInMeters", 0);
        final String   imageBytes      = (String) json.get("imageBytes");
        // The basic Base64 decoder throws IllegalArgumentException on invalid characters, line
        // breaks included. Bytes that are no image give an Image whose isError is true.
        final Image    backgroundImage = null == imageBytes ? null : new Image(new ByteArrayInputStream(Base64.getDecoder().decode(imageBytes)));

        final List<GNode<Path>> nodes     = new ArrayList<>();
        final JSONArray         nodeArray = (JSONArray) json.get("nodes");
        if (null != nodeArray) {
            // Top-level nodes get no parent.
            for (Object nodeJson : nodeArray) { nodes.add(readNode((JSONObject) nodeJson, null)); }
        }
        return new DTO(info, scalePos1, scalePos2, scalingInMeters, nodes, backgroundImage);
    }

    private static AlignPos readAlignPos(final JSONObject json) {
        final AlignPos alignPos = new AlignPos();
        // A missing post gives a post with all four values 0.
        if (null == json) { return alignPos; }
        alignPos.setXY(getDouble(json, "x", 0), getDouble(json, "y", 0));
        alignPos.setLatLon(getDouble(json, "lat", 0), getDouble(json, "lon", 0));
        return alignPos;
    }

    private static GNode<Path> readNode(final JSONObject json, final GNode<Path> parent) {
        final Path       path     = new Path();
        final JSONObject pathJson = (JSONObject) json.get("path");
        if (null != pathJson) {
            final String elements = (String) pathJson.get("elements");
            // Missing or blank elements leave the path empty.
            if (null != elements && !elements.isBlank()) { path.appendSVGPath(elements.trim()); }
            // The text must match an enum constant exactly, or valueOf throws
            // IllegalArgumentException.
            if (null != pathJson.get("windingRule")) { path.setWindingRule(Path.WindingRule.valueOf((String) pathJson.get("windingRule"))); }
        }
        final double rotationAngle = getDouble(json, "rotationAngle", 0);
        // The centre is taken from the rotated outline, and both turns use it.
        final double rotX          = path.getBounds().getCenterX();
        final double rotY          = path.getBounds().getCenterY();
        // The file holds the rotated outline. It is turned back here and forward again by
        // rotateTo, which also gives the node its angle.
        if (0 != Double.compare(rotationAngle, 0)) {
            final Affine deRotation = new Affine();
            deRotation.rotate(Math.toRadians(-rotationAngle), rotX, rotY);
            path.transform(deRotation);
        }
        // Paint.valueOf reads the text as a colour or as a linear or radial gradient.
        final Paint fill   = Paint.valueOf((String) json.get("fill"));
        final Paint stroke = Paint.valueOf((String) json.get("stroke"));
        // shapeType, lineCap and lineJoin have no default: a missing key makes Enum.valueOf throw
        // a NullPointerException.
        final GNode<Path> node = new GNode<>((String) json.get("id"), (String) json.get("name"), path,
                                             GNodeShapeType.valueOf((String) json.get("shapeType")), null,
                                             getBoolean(json, "selectable", true), fill, stroke);
        node.setLineWidth(getDouble(json, "lineWidth", 1), false);
        node.setLineCap(StrokeLineCap.valueOf((String) json.get("lineCap")), false);
        node.setLineJoin(StrokeLineJoin.valueOf((String) json.get("lineJoin")), false);
        if (0 != Double.compare(rotationAngle, 0)) {
            node.rotateTo(rotationAngle, rotX, rotY, false);
            // rotateTo turns a gradient fill along, but the stored fill is already turned.
            node.setFill(fill, false);
        }
        node.setEditable(getBoolean(json, "editable", true), false);
        node.setRotatable(getBoolean(json, "rotatable", true), false);
        node.setResizableX(getBoolean(json, "resizableX", true), false);
        node.setResizableY(getBoolean(json, "resizableY", true), false);
        node.setMovableX(getBoolean(json, "movableX", true), false);
        node.setMovableY(getBoolean(json, "movableY", true), false);
        node.setVisible(getBoolean(json, "visible", true), false);
        node.setAlwaysOnTop(getBoolean(json, "alwaysOnTop", false));
        // Without bounds check, as the saved child was placed by the editor already.
        if (null != parent) { node.setParentWithoutBoundsCheck(parent, false); }

        final JSONArray children = (JSONArray) json.get("children");
        if (null != children) {
            // Each child links itself to node through the parent set inside readNode, so the
            // return value is not needed here.
            for (Object childJson : children) { readNode((JSONObject) childJson, node); }
        }
        // The node type is set last: a group's shape and colours stay as saved.
        if (null != json.get("nodeType")) { node.setNodeType(GNodeType.valueOf((String) json.get("nodeType")), false); }
        return node;
    }

    private static double getDouble(final JSONObject json, final String key, final double defaultValue) {
        final Object value = json.get(key);
        // A number written as a string, such as "1.5", is not parsed; the default is used.
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    private static boolean getBoolean(final JSONObject json, final String key, final boolean defaultValue) {
        final Object value = json.get(key);
        // The string "true" is not a Boolean, so the default is used.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
