package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;


/**
 * Base of all gedit shapes: the outline comes from getPathIterator, and the style (fill, stroke,
 * text fill, line width/cap/join, rotation angle, text, visibility) is kept with it for drawing.
 * Bounds and containment are handed on to java.awt.geom, which reads the same outline.
 */
public abstract class Shape {
    /**
     * With these defaults a new shape shows only a black outline, one unit wide, over a
     * transparent fill.
     */
    private Paint          fill          = Color.TRANSPARENT;
    private Paint          stroke        = Color.BLACK;
    private Paint          textFill      = Color.BLACK;
    private double         lineWidth     = 1;
    private StrokeLineCap  lineCap       = StrokeLineCap.BUTT;
    private StrokeLineJoin lineJoin      = StrokeLineJoin.ROUND;
    private double         rotationAngle = 0;
    private String         text          = "";
    private boolean        visible       = true;


    // ******************** Abstract Methods **********************************
    /**
     * Iterates the outline; a null or identity transform gives the stored coordinates unchanged.
     */
    public abstract PathIterator getPathIterator(final Affine TRANSFORM);

    public abstract Path getAsPath();


    // ******************** Geometry ******************************************
    /**
     * The smallest box around the outline (curves included, not their control points). An empty
     * shape gives 0,0,0,0.
     */
    public RectBounds getBounds() {
        final Rectangle2D r = toAwtShape().getBounds2D();
        // The JDK box is turned from origin and size into min and max corners.
        return new RectBounds(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
    }

    /**
     * Inside test by the shape's winding rule; open subpaths count as closed.
     */
    public boolean contains(final double X, final double Y) { return toAwtShape().contains(X, Y); }
    /**
     * POINT must not be null.
     */
    public boolean contains(final Point POINT) { return contains(POINT.x, POINT.y); }

    /**
     * A shape can be drawn when it is visible and has at least one segment.
     */
    public boolean isDrawable() { return visible && !getPathIterator(null).isDone(); }

    /**
     * The outline as a java.awt.geom shape for the JDK's geometry work.
     */
    java.awt.Shape toAwtShape() {
        final PathIterator pi   = getPathIterator(null);
        // Every winding rule other than even-odd maps to non-zero.
        final Path2D.Double p2d = new Path2D.Double(Path.WindingRule.WIND_EVEN_ODD == pi.getWindingRule() ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        // Six slots are the most any segment fills: a cubic curve's two control points and its end
        // point.
        final double[]      seg = new double[6];
        while (!pi.isDone()) {
            switch (pi.currentSegment(seg)) {
                case PathIterator.MOVE_TO   -> p2d.moveTo(seg[0], seg[1]);
                case PathIterator.LINE_TO   -> p2d.lineTo(seg[0], seg[1]);
                case PathIterator.QUAD_TO   -> p2d.quadTo(seg[0], seg[1], seg[2], seg[3]);
                case PathIterator.BEZIER_TO -> p2d.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                case PathIterator.CLOSE     -> p2d.closePath();
                // Segment types not listed here are skipped, and their points are dropped from the
                // outline.
                default                     -> { }
            }
            // next() must run for every segment, skipped ones included, or the loop never ends.
            pi.next();
        }
        return p2d;
    }

    /**
     * Every style field is taken over, visibility and rotation angle included; the outline is not.
     * The paints and the text are shared by reference. SHAPE must not be null.
     */
    void copyStyle(final Shape SHAPE) {
        fill          = SHAPE.fill;
        stroke        = SHAPE.stroke;
        textFill      = SHAPE.textFill;
        lineWidth     = SHAPE.lineWidth;
        lineCap       = SHAPE.lineCap;
        lineJoin      = SHAPE.lineJoin;
        rotationAngle = SHAPE.rotationAngle;
        text          = SHAPE.text;
        visible       = SHAPE.visible;
    }


    // ******************** Style *********************************************
    public Paint getFill() { return fill; }
    public void setFill(final Paint FILL) { fill = FILL; }

    public Paint getStroke() { return stroke; }
    public void setStroke(final Paint STROKE) { stroke = STROKE; }

    public Paint getTextFill() { return textFill; }
    public void setTextFill(final Paint TEXT_FILL) { textFill = TEXT_FILL; }

    public double getLineWidth() { return lineWidth; }
    public void setLineWidth(final double LINE_WIDTH) { lineWidth = LINE_WIDTH; }

    public StrokeLineCap getLineCap() { return lineCap; }
    public void setLineCap(final StrokeLineCap LINE_CAP) { lineCap = LINE_CAP; }

    public StrokeLineJoin getLineJoin() { return lineJoin; }
    public void setLineJoin(final StrokeLineJoin LINE_JOIN) { lineJoin = LINE_JOIN; }

    /**
     * The angle in degrees the shape has been turned by; the outline already includes it.
     */
    public double getRotationAngle() { return rotationAngle; }
    /**
     * Only the number is stored. The outline is not turned by this call.
     */
    public void setRotationAngle(final double ROTATION_ANGLE) { rotationAngle = ROTATION_ANGLE; }

    public String getText() { return text; }
    /**
     * TEXT is stored as given, null included.
     */
    public void setText(final String TEXT) { text = TEXT; }

    public boolean isVisible() { return visible; }
    public void setVisible(final boolean VISIBLE) { visible = VISIBLE; }
}
