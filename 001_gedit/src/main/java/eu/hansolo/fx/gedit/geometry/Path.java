package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.tools.IllegalPathStateException;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;


/**
 * A path of segments (PathIterator.MOVE_TO, LINE_TO, QUAD_TO, BEZIER_TO, CLOSE) stored as a list
 * of segment types and one flat x,y coordinate array. MOVE_TO and LINE_TO take one x,y pair,
 * QUAD_TO two (control, end), BEZIER_TO three (control 1, control 2, end) and CLOSE none; the
 * coordinates of all segments follow each other in that order. getPointsNoClone() hands out that
 * array itself, so writes into it change the path.
 */
public class Path extends Shape {
    public enum WindingRule { WIND_EVEN_ODD, WIND_NON_ZERO }

    /**
     * Indexed by segment type, so the PathIterator codes must be 0 to 4 in the order MOVE_TO,
     * LINE_TO, QUAD_TO, BEZIER_TO, CLOSE. tryToRemovePoint also needs LINE_TO to BEZIER_TO to be
     * consecutive.
     */
    private static final int[]   COORDS_PER_SEGMENT = { 2, 2, 4, 6, 0 };
    /**
     * Largest gap allowed between a curve and the lines it is cut into when tryToAddPoint measures
     * distances.
     */
    private static final double  FLATNESS           = 0.1;
    private              int[]       types;
    private              int         numTypes;
    private              double[]    coords;
    private              int         numCoords;
    private              WindingRule windingRule;


    // ******************** Constructors **************************************
    public Path() {
        // Starting room for 10 segments and 20 coordinates; insertSegment grows both.
        types       = new int[10];
        coords      = new double[20];
        windingRule = WindingRule.WIND_NON_ZERO;
    }
    /**
     * A copy of the outline, winding rule and style of SHAPE.
     */
    public Path(final Shape SHAPE) {
        this();
        // A null shape gives an empty path with the non-zero rule and no copied style.
        if (null == SHAPE) { return; }
        if (SHAPE instanceof Path) {
            setTo((Path) SHAPE);
        } else {
            append(SHAPE.getPathIterator(null));
        }
        copyStyle(SHAPE);
    }


    // ******************** Building ******************************************
    /**
     * Starts a new subpath; a move directly after another move replaces it.
     */
    public void moveTo(final double X, final double Y) {
        // Consecutive moves collapse, e.g. moveTo(1,2) then moveTo(5,6) leaves a single MOVE_TO at
        // (5,6).
        if (numTypes > 0 && PathIterator.MOVE_TO == types[numTypes - 1]) {
            coords[numCoords - 2] = X;
            coords[numCoords - 1] = Y;
        } else {
            addSegment(PathIterator.MOVE_TO, X, Y);
        }
    }
    public void moveTo(final Point POINT) { moveTo(POINT.x, POINT.y); }

    public void lineTo(final double X, final double Y) {
        // Only checks that the path is not empty; after a CLOSE, drawing goes on from the subpath
        // start.
        checkMoveTo();
        addSegment(PathIterator.LINE_TO, X, Y);
    }
    public void lineTo(final Point POINT) { lineTo(POINT.x, POINT.y); }

    public void quadTo(final double CTRL_X, final double CTRL_Y, final double X, final double Y) {
        checkMoveTo();
        addSegment(PathIterator.QUAD_TO, CTRL_X, CTRL_Y, X, Y);
    }

    public void curveTo(final double CTRL_X1, final double CTRL_Y1, final double CTRL_X2, final double CTRL_Y2, final double X, final double Y) {
        checkMoveTo();
        addSegment(PathIterator.BEZIER_TO, CTRL_X1, CTRL_Y1, CTRL_X2, CTRL_Y2, X, Y);
    }

    /**
     * Closes the current subpath back to its start; does nothing on an empty or already closed
     * path.
     */
    public void closePath() {
        // Repeated closes add a single CLOSE.
        if (0 == numTypes || PathIterator.CLOSE == types[numTypes - 1]) { return; }
        addSegment(PathIterator.CLOSE);
    }

    /**
     * Keeps array capacity, winding rule and style.
     */
    public void reset() {
        numTypes  = 0;
        numCoords = 0;
    }

    /**
     * Replaces outline and winding rule by those of PATH (a copy, PATH is not shared); the style
     * stays.
     */
    public void setTo(final Path PATH) {
        if (this == PATH) { return; }
        // Trimmed to the used length, but at least 1 type and 2 coordinates long.
        types       = Arrays.copyOf(PATH.types, Math.max(PATH.numTypes, 1));
        coords      = Arrays.copyOf(PATH.coords, Math.max(PATH.numCoords, 2));
        numTypes    = PATH.numTypes;
        numCoords   = PATH.numCoords;
        windingRule = PATH.windingRule;
    }

    public Path copy() { return new Path(this); }

    public void translate(final double DX, final double DY) {
        // Control points move too; a CLOSE has no coordinates to shift.
        for (int i = 0 ; i < numCoords ; i += 2) {
            coords[i]     += DX;
            coords[i + 1] += DY;
        }
    }

    public void transform(final Affine TRANSFORM) {
        if (null == TRANSFORM || 0 == numCoords) { return; }
        // Transforms in place, numCoords / 2 points.
        TRANSFORM.transform(coords, 0, coords, 0, numCoords / 2);
    }


    // ******************** SVG ***********************************************
    /**
     * Appends SVG path data (commands M, L, H, V, C, S, Q, T, A, Z; upper case absolute, lower
     * case relative to the current point; numbers separated by spaces and/or one comma or by a
     * sign or second decimal point, e.g. "m10-5.5.5"). Arcs are turned into cubic curves. On
     * malformed data an IllegalArgumentException is thrown and the segments read so far stay in
     * the path.
     */
    public void appendSVGPath(final String SVG) {
        final SvgReader reader = new SvgReader(SVG);
        // The current point is the last stored pair; after a CLOSE it is the subpath start
        // instead.
        double  curX     = numTypes > 0 ? coords[numCoords - 2] : 0;
        double  curY     = numTypes > 0 ? coords[numCoords - 1] : 0;
        if (numTypes > 0 && PathIterator.CLOSE == types[numTypes - 1]) { curX = subpathStart()[0]; curY = subpathStart()[1]; }
        double  ctrlX    = curX;
        double  ctrlY    = curY;
        char    lastCmd  = ' ';
        // When appending to a non-empty path, the data need not begin with M.
        boolean started  = numTypes > 0;
        while (reader.skipSpaces()) {
            final char cmd = reader.nextCommand();
            if (!started && cmd != 'M' && cmd != 'm') { throw new IllegalArgumentException("SVG path must start with M or m: " + SVG); }
            final boolean rel = Character.isLowerCase(cmd);
            boolean first = true;
            do {
                // Offsets are taken anew for each repeated group, e.g. "l10 0 0 10" from (0,0)
                // goes to (10,0) and then (10,10).
                final double ox = rel ? curX : 0;
                final double oy = rel ? curY : 0;
                switch (Character.toUpperCase(cmd)) {
                    case 'M' -> {
                        final double x = reader.number() + ox, y = reader.number() + oy;
                        // further pairs after a move are lines
                        if (first) { moveTo(x, y); } else { lineTo(x, y); }
                        curX = x; curY = y; started = true;
                    }
                    case 'L' -> { curX = reader.number() + ox; curY = reader.number() + oy; lineTo(curX, curY); }
                    case 'H' -> { curX = reader.number() + ox; lineTo(curX, curY); }
                    case 'V' -> { curY = reader.number() + oy; lineTo(curX, curY); }
                    case 'C' -> {
                        final double x1 = reader.number() + ox, y1 = reader.number() + oy;
                        ctrlX = reader.number() + ox; ctrlY = reader.number() + oy;
                        curX  = reader.number() + ox; curY  = reader.number() + oy;
                        curveTo(x1, y1, ctrlX, ctrlY, curX, curY);
                    }
                    case 'S' -> {
                        // the first control point mirrors the last one of a preceding C or S
                        final boolean smooth = lastCmd == 'C' || lastCmd == 'S';
                        // Reflection about the current point, e.g. current (10,10) and last
                        // control (5,10) give (15,10).
                        final double  x1     = smooth ? 2 * curX - ctrlX : curX;
                        final double  y1     = smooth ? 2 * curY - ctrlY : curY;
                        ctrlX = reader.number() + ox; ctrlY = reader.number() + oy;
                        curX  = reader.number() + ox; curY  = reader.number() + oy;
                        curveTo(x1, y1, ctrlX, ctrlY, curX, curY);
                    }
                    case 'Q' -> {
                        ctrlX = reader.number() + ox; ctrlY = reader.number() + oy;
                        curX  = reader.number() + ox; curY  = reader.number() + oy;
                        quadTo(ctrlX, ctrlY, curX, curY);
                    }
                    case 'T' -> {
                        // the control point mirrors the one of a preceding Q or T
                        final boolean smooth = lastCmd == 'Q' || lastCmd == 'T';
                        // ctrlX/ctrlY keep the reflected point so a following T can reflect it
                        // again.
                        ctrlX = smooth ? 2 * curX - ctrlX : curX;
                        ctrlY = smooth ? 2 * curY - ctrlY : curY;
                        curX  = reader.number() + ox; curY = reader.number() + oy;
                        quadTo(ctrlX, ctrlY, curX, curY);
                    }
                    case 'A' -> {
                        // Radii and angle are never offset, even for a.
                        final double  rx    = reader.number(), ry = reader.number(), angle = reader.number();
                        final boolean large = reader.flag(), sweep = reader.flag();
                        final double  x     = reader.number() + ox, y = reader.number() + oy;
                        arcTo(curX, curY, rx, ry, angle, large, sweep, x, y);
                        curX = x; curY = y;
                    }
                    // After Z the current point returns to the subpath start, as relative commands
                    // expect.
                    case 'Z' -> { closePath(); curX = subpathStart()[0]; curY = subpathStart()[1]; }
                    default  -> throw new IllegalArgumentException("Unknown SVG path command '" + cmd + "' in: " + SVG);
                }
                // Stored in upper case so the S and T reflection checks match both cases.
                lastCmd = Character.toUpperCase(cmd);
                first   = false;
            } while ('Z' != lastCmd && reader.numberFollows());
            if ('Z' == lastCmd && reader.numberFollows()) { throw new IllegalArgumentException("Number after Z in: " + SVG); }
        }
    }

    /**
     * SVG elliptical arc from (X0,Y0) to (X,Y) as at most four cubic curves (SVG 1.1 appendix
     * F.6: endpoint to centre parameterization).
     */
    private void arcTo(final double X0, final double Y0, double rx, double ry, final double ANGLE, final boolean LARGE_ARC, final boolean SWEEP, final double X, final double Y) {
        // Identical end points draw nothing.
        if (X0 == X && Y0 == Y) { return; }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius gives a straight line.
        if (0 == rx || 0 == ry) { lineTo(X, Y); return; }
        // The remainder keeps the sign, so -90 and 270 turn the same way.
        final double phi = Math.toRadians(ANGLE % 360);
        final double cos = Math.cos(phi);
        final double sin = Math.sin(phi);
        final double dx2 = (X0 - X) / 2;
        final double dy2 = (Y0 - Y) / 2;
        // Half the chord, turned by -phi into the ellipse's axes.
        final double x1p =  cos * dx2 + sin * dy2;
        final double y1p = -sin * dx2 + cos * dy2;
        // radii too small to reach the end point are scaled up
        final double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        final double num  = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        final double den  = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // Max(0) absorbs small negative results after scaling; den is never 0 here because equal
        // end points returned earlier.
        double       coef = Math.sqrt(Math.max(0, num / den));
        // The sign picks which of the two possible centres is used.
        if (LARGE_ARC == SWEEP) { coef = -coef; }
        final double cxp = coef *  rx * y1p / ry;
        final double cyp = coef * -ry * x1p / rx;
        final double cx  = cos * cxp - sin * cyp + (X0 + X) / 2;
        final double cy  = sin * cxp + cos * cyp + (Y0 + Y) / 2;
        final double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double       dTheta = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta1;
        // A set sweep flag means a positive angle, a cleared one a negative angle.
        if (SWEEP && dTheta < 0)  { dTheta += 2 * Math.PI; }
        if (!SWEEP && dTheta > 0) { dTheta -= 2 * Math.PI; }

        // One cubic per 90 degrees or part of it, e.g. 180 gives 2 and 200 gives 3; the 1e-9 stops
        // an exact 90 from rounding up to 2.
        final int    n     = (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-9);
        final double delta = dTheta / n;
        // Handle length of a cubic approximating an arc of delta; for 90 degrees k is about
        // 0.5523.
        final double k     = 4.0 / 3.0 * Math.tan(delta / 4);
        double t = theta1;
        for (int i = 0 ; i < n ; i++) {
            final double c1 = Math.cos(t),         s1 = Math.sin(t);
            final double c2 = Math.cos(t + delta), s2 = Math.sin(t + delta);
            // points and derivatives on the unit circle, scaled by the radii and turned by phi
            final double ex1 = rx * (c1 - k * s1), ey1 = ry * (s1 + k * c1);
            final double ex2 = rx * (c2 + k * s2), ey2 = ry * (s2 - k * c2);
            final double ex  = rx * c2,            ey  = ry * s2;
            // The last curve ends exactly on (X,Y), so rounding cannot leave a gap.
            final boolean last = i == n - 1;
            curveTo(cx + cos * ex1 - sin * ey1, cy + sin * ex1 + cos * ey1,
                    cx + cos * ex2 - sin * ey2, cy + sin * ex2 + cos * ey2,
                    last ? X : cx + cos * ex - sin * ey, last ? Y : cy + sin * ex + cos * ey);
            t += delta;
        }
    }


    // ******************** Points ********************************************
    /**
     * The path's own coordinate array (exactly getNumberOfCoordinates() long); writes go into the
     * path.
     */
    public double[] getPointsNoClone() {
        // Trimmed so the length equals numCoords. The next added segment then grows into a new
        // array, and an array handed out earlier no longer belongs to the path.
        if (coords.length != numCoords) { coords = Arrays.copyOf(coords, numCoords); }
        return coords;
    }

    /**
     * All x,y pairs in path order, control points included, each distinct point only once.
     */
    public List<Point> getPoints2() { return new ArrayList<>(new LinkedHashSet<>(getPointsInclDuplicates())); }

    /**
     * All x,y pairs in path order, control points included, repeated points too.
     */
    public List<Point> getPointsInclDuplicates() {
        final List<Point> points = new ArrayList<>(numCoords / 2);
        for (int i = 0 ; i < numCoords ; i += 2) { points.add(new Point(coords[i], coords[i + 1])); }
        return points;
    }

    /**
     * All coordinates as x0, y0, x1, y1, ...
     */
    public List<Double> getPointsAsList() {
        final List<Double> list = new ArrayList<>(numCoords);
        for (int i = 0 ; i < numCoords ; i++) { list.add(coords[i]); }
        return list;
    }

    public int getNumberOfCoordinates() { return numCoords; }

    public int getNumberOfPoints() { return numCoords / 2; }

    /**
     * Inserts (X,Y) as a new anchor into the segment nearest to it (the closing edge of a closed
     * subpath counts too). A line is split into two lines meeting at (X,Y); a curve is split where
     * it comes nearest to (X,Y) and that split point, with its two neighbouring control points, is
     * moved onto (X,Y). Nothing happens if the path has no segment to split or (X,Y) is an anchor
     * already.
     */
    public void tryToAddPoint(final double X, final double Y) {
        // The start of a segment is the previous end point, so it is kept for the best match in
        // bestStart.
        int      bestIndex = -1;
        double   bestDist  = Double.MAX_VALUE;
        double[] bestStart = null;
        double   curX = 0, curY = 0, startX = 0, startY = 0;
        int      c    = 0;
        for (int i = 0 ; i < numTypes ; i++) {
            final int type = types[i];
            double dist = Double.MAX_VALUE;
            switch (type) {
                // A MOVE_TO keeps MAX_VALUE as its distance and is never picked.
                case PathIterator.MOVE_TO   -> { startX = coords[c]; startY = coords[c + 1]; }
                case PathIterator.LINE_TO   -> dist = Line2D.ptSegDistSq(curX, curY, coords[c], coords[c + 1], X, Y);
                case PathIterator.QUAD_TO   -> dist = flatDistSq(new QuadCurve2D.Double(curX, curY, coords[c], coords[c + 1], coords[c + 2], coords[c + 3]).getPathIterator(null), X, Y);
                case PathIterator.BEZIER_TO -> dist = flatDistSq(new CubicCurve2D.Double(curX, curY, coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5]).getPathIterator(null), X, Y);
                // A CLOSE that ends where the subpath starts has no edge to split.
                case PathIterator.CLOSE     -> { if (curX != startX || curY != startY) { dist = Line2D.ptSegDistSq(curX, curY, startX, startY, X, Y); } }
                default                     -> { }
            }
            final int n = COORDS_PER_SEGMENT[type];
            // Only an exact match counts as an existing anchor.
            if (n > 0 && X == coords[c + n - 2] && Y == coords[c + n - 1]) { return; }
            // Strict less-than, so on a tie the earlier segment wins.
            if (dist < bestDist) {
                bestDist  = dist;
                bestIndex = i;
                bestStart = new double[] { curX, curY };
            }
            c += n;
            // After a CLOSE the next segment starts at the subpath start.
            if (PathIterator.CLOSE == type) {
                curX = startX;
                curY = startY;
            } else {
                curX = coords[c - 2];
                curY = coords[c - 1];
            }
        }
        if (bestIndex < 0) { return; }

        final int type   = types[bestIndex];
        final int offset = coordOffset(bestIndex);
        switch (type) {
            // For a CLOSE the new line goes in before it, and the CLOSE then runs from (X,Y) back
            // to the start.
            case PathIterator.LINE_TO, PathIterator.CLOSE -> insertSegment(bestIndex, PathIterator.LINE_TO, X, Y);
            case PathIterator.QUAD_TO -> {
                final double[] p = { bestStart[0], bestStart[1], coords[offset], coords[offset + 1], coords[offset + 2], coords[offset + 3] };
                final double   t = nearestT(p, X, Y);
                // De Casteljau split at t: the first half is p0, q0, m and the second half is m,
                // q1, p2.
                final double q0x = lerp(p[0], p[2], t), q0y = lerp(p[1], p[3], t);
                final double q1x = lerp(p[2], p[4], t), q1y = lerp(p[3], p[5], t);
                final double mx  = lerp(q0x, q1x, t),   my  = lerp(q0y, q1y, t);
                // The split point and its neighbouring controls move by the same offset, so the
                // halves still meet smoothly at (X,Y).
                final double dx  = X - mx,              dy  = Y - my;
                // Both halves are inserted at the same index, second half first, so they end up in
                // order.
                removeSegment(bestIndex);
                insertSegment(bestIndex, PathIterator.QUAD_TO, q1x + dx, q1y + dy, p[4], p[5]);
                insertSegment(bestIndex, PathIterator.QUAD_TO, q0x + dx, q0y + dy, X, Y);
            }
            case PathIterator.BEZIER_TO -> {
                final double[] p = { bestStart[0], bestStart[1], coords[offset], coords[offset + 1], coords[offset + 2], coords[offset + 3], coords[offset + 4], coords[offset + 5] };
                final double   t = nearestT(p, X, Y);
                // Cubic de Casteljau split: the first half is p0, a, d, m and the second half is
                // m, e, c, p3.
                final double ax = lerp(p[0], p[2], t), ay = lerp(p[1], p[3], t);
                final double bx = lerp(p[2], p[4], t), by = lerp(p[3], p[5], t);
                final double cx = lerp(p[4], p[6], t), cy = lerp(p[5], p[7], t);
                final double dx = lerp(ax, bx, t),     dy = lerp(ay, by, t);
                final double ex = lerp(bx, cx, t),     ey = lerp(by, cy, t);
                final double mx = lerp(dx, ex, t),     my = lerp(dy, ey, t);
                final double sx = X - mx,              sy = Y - my;
                removeSegment(bestIndex);
                insertSegment(bestIndex, PathIterator.BEZIER_TO, ex + sx, ey + sy, cx, cy, p[6], p[7]);
                insertSegment(bestIndex, PathIterator.BEZIER_TO, ax, ay, dx + sx, dy + sy, X, Y);
            }
            default -> { }
        }
    }

    /**
     * Removes the first anchor lying exactly at (X,Y) with the segment it ends. If that anchor
     * starts a subpath, the next segment's end point becomes the new start; a start without
     * following segment goes with its CLOSE. Nothing happens if no anchor is at (X,Y).
     */
    public void tryToRemovePoint(final double X, final double Y) {
        int c = 0;
        for (int i = 0 ; i < numTypes ; i++) {
            final int n = COORDS_PER_SEGMENT[types[i]];
            if (n > 0 && X == coords[c + n - 2] && Y == coords[c + n - 1]) {
                // A CLOSE has no coordinates and never matches; removing a drawing segment makes
                // the next segment start at the previous anchor.
                if (PathIterator.MOVE_TO != types[i]) {
                    removeSegment(i);
                } else if (i + 1 < numTypes && types[i + 1] >= PathIterator.LINE_TO && types[i + 1] <= PathIterator.BEZIER_TO) {
                    final int    next  = coordOffset(i + 1) + COORDS_PER_SEGMENT[types[i + 1]];
                    final double nextX = coords[next - 2];
                    final double nextY = coords[next - 1];
                    removeSegment(i + 1);
                    coords[c]     = nextX;
                    coords[c + 1] = nextY;
                } else {
                    removeSegment(i);
                    if (i < numTypes && PathIterator.CLOSE == types[i]) { removeSegment(i); }
                }
                return;
            }
            c += n;
        }
    }


    // ******************** Geometry ******************************************
    public WindingRule getWindingRule() { return windingRule; }
    public void setWindingRule(final WindingRule WINDING_RULE) { windingRule = WINDING_RULE; }

    /**
     * True when the rectangle lies completely inside the path (handed on to java.awt.geom, which
     * may answer false when an edge of the rectangle lies on the outline); an empty rectangle is
     * never contained.
     */
    public boolean contains(final double X, final double Y, final double WIDTH, final double HEIGHT) { return toAwtShape().contains(X, Y, WIDTH, HEIGHT); }
    public boolean contains(final RectBounds BOUNDS) { return contains(BOUNDS.getMinX(), BOUNDS.getMinY(), BOUNDS.getWidth(), BOUNDS.getHeight()); }

    /**
     * True when the inside of the path and the rectangle overlap.
     */
    public boolean intersects(final double X, final double Y, final double WIDTH, final double HEIGHT) { return toAwtShape().intersects(X, Y, WIDTH, HEIGHT); }

    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return new Iterator(TRANSFORM); }

    @Override public Path getAsPath() { return this; }


    // ******************** Drawing *******************************************
    /**
     * Draws the path with its own fill, stroke, line cap and join and the given line width. An
     * invisible path is skipped, and so is one whose width and height are both below MIN_DIM.
     */
    public void draw(final GraphicsContext CTX, final boolean FILL, final boolean STROKE, final double MIN_DIM, final double LINE_WIDTH) {
        // An empty path is never drawn.
        if (!isVisible() || 0 == numTypes) { return; }
        final RectBounds bounds = getBounds();
        // Skipped only if both sides are small; with MIN_DIM 1, a 0.5 by 20 line is still drawn.
        if (bounds.getWidth() < MIN_DIM && bounds.getHeight() < MIN_DIM) { return; }
        fillAndStroke(CTX, FILL ? getFill() : null, STROKE ? getStroke() : null, LINE_WIDTH);
    }
    /**
     * Draws the outline with the given paints instead of the path's own.
     */
    public void draw(final GraphicsContext CTX, final Paint FILL, final Paint STROKE, final double LINE_WIDTH) {
        fillAndStroke(CTX, FILL, STROKE, LINE_WIDTH);
    }
    private void fillAndStroke(final GraphicsContext CTX, final Paint FILL, final Paint STROKE, final double LINE_WIDTH) {
        // Save and restore keep fill rule, width, cap, join and paints from leaking into later
        // drawing.
        CTX.save();
        CTX.setFillRule(WindingRule.WIND_EVEN_ODD == windingRule ? FillRule.EVEN_ODD : FillRule.NON_ZERO);
        CTX.setLineWidth(LINE_WIDTH);
        CTX.setLineCap(getLineCap());
        CTX.setLineJoin(getLineJoin());
        CTX.beginPath();
        int c = 0;
        for (int i = 0 ; i < numTypes ; i++) {
            switch (types[i]) {
                case PathIterator.MOVE_TO   -> CTX.moveTo(coords[c], coords[c + 1]);
                case PathIterator.LINE_TO   -> CTX.lineTo(coords[c], coords[c + 1]);
                case PathIterator.QUAD_TO   -> CTX.quadraticCurveTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3]);
                case PathIterator.BEZIER_TO -> CTX.bezierCurveTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5]);
                case PathIterator.CLOSE     -> CTX.closePath();
                default                     -> { }
            }
            c += COORDS_PER_SEGMENT[types[i]];
        }
        if (null != FILL) {
            CTX.setFill(FILL);
            CTX.fill();
        }
        if (null != STROKE) {
            CTX.setStroke(STROKE);
            CTX.stroke();
        }
        CTX.restore();
    }


    // ******************** Internal ******************************************
    void append(final PathIterator PI) {
        // An iterator with no winding rule leaves the current one.
        if (PI.getWindingRule() != null) { windingRule = PI.getWindingRule(); }
        final double[] seg = new double[6];
        while (!PI.isDone()) {
            // Goes through moveTo and closePath, so repeated moves and closes collapse here too.
            switch (PI.currentSegment(seg)) {
                case PathIterator.MOVE_TO   -> moveTo(seg[0], seg[1]);
                case PathIterator.LINE_TO   -> lineTo(seg[0], seg[1]);
                case PathIterator.QUAD_TO   -> quadTo(seg[0], seg[1], seg[2], seg[3]);
                case PathIterator.BEZIER_TO -> curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                case PathIterator.CLOSE     -> closePath();
                default                     -> { }
            }
            PI.next();
        }
    }

    /**
     * A path built from a java.awt.geom shape (same segment codes).
     */
    static Path of(final java.awt.Shape SHAPE) {
        final Path                      path = new Path();
        final java.awt.geom.PathIterator pi  = SHAPE.getPathIterator(null);
        // AWT has only two rules; anything other than even-odd becomes non-zero.
        path.windingRule = java.awt.geom.PathIterator.WIND_EVEN_ODD == pi.getWindingRule() ? WindingRule.WIND_EVEN_ODD : WindingRule.WIND_NON_ZERO;
        final double[] seg = new double[6];
        while (!pi.isDone()) {
            switch (pi.currentSegment(seg)) {
                case java.awt.geom.PathIterator.SEG_MOVETO  -> path.moveTo(seg[0], seg[1]);
                case java.awt.geom.PathIterator.SEG_LINETO  -> path.lineTo(seg[0], seg[1]);
                case java.awt.geom.PathIterator.SEG_QUADTO  -> path.quadTo(seg[0], seg[1], seg[2], seg[3]);
                case java.awt.geom.PathIterator.SEG_CUBICTO -> path.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                case java.awt.geom.PathIterator.SEG_CLOSE   -> path.closePath();
                default                                     -> { }
            }
            pi.next();
        }
        return path;
    }

    private void checkMoveTo() {
        if (0 == numTypes) { throw new IllegalPathStateException("missing initial moveto in path definition"); }
    }

    private void addSegment(final int TYPE, final double... POINTS) { insertSegment(numTypes, TYPE, POINTS); }

    private void insertSegment(final int INDEX, final int TYPE, final double... POINTS) {
        // Grows to 2n + 1, so an empty array also grows.
        if (numTypes == types.length) { types = Arrays.copyOf(types, numTypes * 2 + 1); }
        // E.g. 20 used plus 6 new grows the array to 52.
        if (numCoords + POINTS.length > coords.length) { coords = Arrays.copyOf(coords, (numCoords + POINTS.length) * 2); }
        // Taken before the types shift, while INDEX still points at the old segment order.
        final int offset = coordOffset(INDEX);
        System.arraycopy(types, INDEX, types, INDEX + 1, numTypes - INDEX);
        System.arraycopy(coords, offset, coords, offset + POINTS.length, numCoords - offset);
        types[INDEX] = TYPE;
        System.arraycopy(POINTS, 0, coords, offset, POINTS.length);
        numTypes++;
        numCoords += POINTS.length;
    }

    private void removeSegment(final int INDEX) {
        final int offset = coordOffset(INDEX);
        final int n      = COORDS_PER_SEGMENT[types[INDEX]];
        System.arraycopy(types, INDEX + 1, types, INDEX, numTypes - INDEX - 1);
        System.arraycopy(coords, offset + n, coords, offset, numCoords - offset - n);
        numTypes--;
        numCoords -= n;
    }

    /**
     * Walks all earlier segments, because segments hold different numbers of coordinates.
     */
    private int coordOffset(final int INDEX) {
        int offset = 0;
        for (int i = 0 ; i < INDEX ; i++) { offset += COORDS_PER_SEGMENT[types[i]]; }
        return offset;
    }

    /**
     * The point of the last MOVE_TO, where the current subpath starts and a CLOSE leads back to.
     */
    private double[] subpathStart() {
        int offset = numCoords;
        for (int i = numTypes - 1 ; i >= 0 ; i--) {
            offset -= COORDS_PER_SEGMENT[types[i]];
            if (PathIterator.MOVE_TO == types[i]) { return new double[] { coords[offset], coords[offset + 1] }; }
        }
        // With no MOVE_TO the start is (0,0).
        return new double[] { 0, 0 };
    }

    private static double flatDistSq(final java.awt.geom.PathIterator CURVE, final double X, final double Y) {
        final FlatteningPathIterator fpi = new FlatteningPathIterator(CURVE, FLATNESS);
        final double[] seg  = new double[6];
        double         min  = Double.MAX_VALUE;
        double         lastX = 0, lastY = 0;
        while (!fpi.isDone()) {
            final int type = fpi.currentSegment(seg);
            // Only line pieces are measured; the first MOVE_TO just sets lastX/lastY.
            if (java.awt.geom.PathIterator.SEG_LINETO == type) { min = Math.min(min, Line2D.ptSegDistSq(lastX, lastY, seg[0], seg[1], X, Y)); }
            lastX = seg[0];
            lastY = seg[1];
            fpi.next();
        }
        return min;
    }

    /**
     * The curve parameter (of a quad with 6 or a cubic with 8 coordinates, start included) whose
     * point lies nearest to (X,Y), searched in 100 steps and refined around the best step.
     */
    private static double nearestT(final double[] P, final double X, final double Y) {
        // Three rounds: step 0.01 over [0,1], then 0.001 within one old step of the best t, then
        // 0.0001.
        double bestT = 0.5;
        double best  = Double.MAX_VALUE;
        double step  = 0.01;
        double from  = 0;
        double to    = 1;
        for (int round = 0 ; round < 3 ; round++) {
            // The 1e-12 keeps floating-point drift from skipping t = to.
            for (double t = from ; t <= to + 1e-12 ; t += step) {
                final double tt = Math.max(0, Math.min(1, t));
                final double d  = distSq(curvePoint(P, tt), X, Y);
                if (d < best) { best = d; bestT = tt; }
            }
            from = bestT - step;
            to   = bestT + step;
            step /= 10;
        }
        // Kept off 0 and 1, so neither half of a split has zero length.
        return Math.max(1e-6, Math.min(1 - 1e-6, bestT));
    }

    private static double[] curvePoint(final double[] P, final double T) {
        final double u = 1 - T;
        if (6 == P.length) {
            return new double[] { u * u * P[0] + 2 * u * T * P[2] + T * T * P[4], u * u * P[1] + 2 * u * T * P[3] + T * T * P[5] };
        }
        return new double[] { u * u * u * P[0] + 3 * u * u * T * P[2] + 3 * u * T * T * P[4] + T * T * T * P[6],
                              u * u * u * P[1] + 3 * u * u * T * P[3] + 3 * u * T * T * P[5] + T * T * T * P[7] };
    }

    private static double distSq(final double[] P, final double X, final double Y) { return (P[0] - X) * (P[0] - X) + (P[1] - Y) * (P[1] - Y); }

    private static double lerp(final double A, final double B, final double T) { return A + (B - A) * T; }


    // ******************** Inner Classes *************************************
    private class Iterator implements PathIterator {
        private final Affine transform;
        private       int    typeIndex;
        private       int    coordIndex;

        Iterator(final Affine TRANSFORM) {
            // An identity transform is dropped so currentSegment skips the work.
            transform = null == TRANSFORM || TRANSFORM.isIdentity() ? null : TRANSFORM;
        }

        @Override public WindingRule getWindingRule() { return windingRule; }

        @Override public boolean isDone() { return typeIndex >= numTypes; }

        @Override public void next() {
            coordIndex += COORDS_PER_SEGMENT[types[typeIndex]];
            typeIndex++;
        }

        @Override public int currentSegment(final double[] COORDS) {
            final int type = types[typeIndex];
            final int n    = COORDS_PER_SEGMENT[type];
            // COORDS must hold at least 6 values.
            System.arraycopy(coords, coordIndex, COORDS, 0, n);
            if (null != transform && n > 0) { transform.transform(COORDS, 0, COORDS, 0, n / 2); }
            return type;
        }
    }

    private static class SvgReader {
        private final String svg;
        private       int    pos;

        SvgReader(final String SVG) {
            // Null data is read as empty and appends nothing.
            svg = null == SVG ? "" : SVG;
        }

        /** Skips white space and returns true if anything is left. */
        boolean skipSpaces() {
            while (pos < svg.length() && Character.isWhitespace(svg.charAt(pos))) { pos++; }
            return pos < svg.length();
        }

        char nextCommand() {
            final char c = svg.charAt(pos);
            if (!Character.isLetter(c)) { throw new IllegalArgumentException("Expected SVG path command at " + pos + " in: " + svg); }
            pos++;
            return c;
        }

        /** Skips white space and at most one comma; true if a number starts there. */
        boolean numberFollows() {
            skipSeparator();
            if (pos >= svg.length()) { return false; }
            final char c = svg.charAt(pos);
            // A sign or dot can start a number without a separator, as in "m10-5.5.5".
            return Character.isDigit(c) || '-' == c || '+' == c || '.' == c;
        }

        double number() {
            skipSeparator();
            final int start = pos;
            if (pos < svg.length() && ('-' == svg.charAt(pos) || '+' == svg.charAt(pos))) { pos++; }
            final int digitsStart = pos;
            while (pos < svg.length() && Character.isDigit(svg.charAt(pos))) { pos++; }
            if (pos < svg.length() && '.' == svg.charAt(pos)) {
                pos++;
                while (pos < svg.length() && Character.isDigit(svg.charAt(pos))) { pos++; }
            }
            // A lone sign or a lone "." is rejected; "5." is accepted.
            if (pos == digitsStart || (pos == digitsStart + 1 && '.' == svg.charAt(digitsStart))) {
                throw new IllegalArgumentException("Expected number at " + start + " in: " + svg);
            }
            // An e counts as an exponent only if digits follow; otherwise it is left for the next
            // read.
            if (pos < svg.length() && ('e' == svg.charAt(pos) || 'E' == svg.charAt(pos))) {
                int p = pos + 1;
                if (p < svg.length() && ('-' == svg.charAt(p) || '+' == svg.charAt(p))) { p++; }
                if (p < svg.length() && Character.isDigit(svg.charAt(p))) {
                    pos = p;
                    while (pos < svg.length() && Character.isDigit(svg.charAt(pos))) { pos++; }
                }
            }
            return Double.parseDouble(svg.substring(start, pos));
        }

        /** An arc flag: a single 0 or 1, which need not be followed by a separator. */
        boolean flag() {
            skipSeparator();
            // Reads a single character, so "A5 5 0 1010 10" gives large 1, sweep 0 and x 10.
            if (pos < svg.length() && ('0' == svg.charAt(pos) || '1' == svg.charAt(pos))) { return '1' == svg.charAt(pos++); }
            throw new IllegalArgumentException("Expected arc flag 0 or 1 at " + pos + " in: " + svg);
        }

        private void skipSeparator() {
            skipSpaces();
            if (pos < svg.length() && ',' == svg.charAt(pos)) {
                pos++;
                skipSpaces();
            }
        }
    }
}
