package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.tools.Point;


/**
 * A mutable axis-aligned box given by its min and max corners. The values are stored as given and
 * never reordered, so a box seeded with min = Double.MAX_VALUE and max = -1 can be grown by
 * setMin/setMax; until then its width and height are negative and it is empty.
 * All tests include the edges.
 */
public class RectBounds {
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;


    // ******************** Constructors **************************************
    public RectBounds() {
        // The default box has zero size but is not empty: min equals max, so contains(0, 0) is
        // true.
        this(0, 0, 0, 0);
    }
    public RectBounds(final double MIN_X, final double MIN_Y, final double MAX_X, final double MAX_Y) {
        set(MIN_X, MIN_Y, MAX_X, MAX_Y);
    }


    // ******************** Methods *******************************************
    public double getMinX() { return minX; }
    public void setMinX(final double MIN_X) { minX = MIN_X; }

    public double getMinY() { return minY; }
    public void setMinY(final double MIN_Y) { minY = MIN_Y; }

    public double getMaxX() { return maxX; }
    public void setMaxX(final double MAX_X) { maxX = MAX_X; }

    public double getMaxY() { return maxY; }
    public void setMaxY(final double MAX_Y) { maxY = MAX_Y; }

    public double getWidth() { return maxX - minX; }

    public double getHeight() { return maxY - minY; }

    public double getCenterX() { return (minX + maxX) / 2.0; }

    public double getCenterY() { return (minY + maxY) / 2.0; }

    /**
     * When width and height are both negative the product is positive, so a positive area does not
     * show that the box holds anything.
     */
    public double getArea() { return getWidth() * getHeight(); }

    public Point getMin() { return new Point(minX, minY); }

    /**
     * Writes the centre into POINT and returns it; with null a new Point is returned.
     */
    public Point getCenter(final Point POINT) {
        final Point center = null == POINT ? new Point(0, 0) : POINT;
        center.set(getCenterX(), getCenterY());
        return center;
    }

    public void set(final double MIN_X, final double MIN_Y, final double MAX_X, final double MAX_Y) {
        minX = MIN_X;
        minY = MIN_Y;
        maxX = MAX_X;
        maxY = MAX_Y;
    }
    /**
     * The four values are copied, so later changes to BOUNDS do not reach this box. BOUNDS must
     * not be null.
     */
    public void set(final RectBounds BOUNDS) { set(BOUNDS.minX, BOUNDS.minY, BOUNDS.maxX, BOUNDS.maxY); }

    /**
     * A box of zero width or height, where min equals max, is not empty and still contains its
     * edge points.
     */
    private boolean isEmpty() { return maxX < minX || maxY < minY; }

    public boolean contains(final double X, final double Y) {
        return !isEmpty() && X >= minX && X <= maxX && Y >= minY && Y <= maxY;
    }
    /**
     * True when BOUNDS lies completely inside this box, edges included.
     */
    public boolean contains(final RectBounds BOUNDS) {
        if (isEmpty() || null == BOUNDS || BOUNDS.isEmpty()) { return false; }
        return BOUNDS.minX >= minX && BOUNDS.minY >= minY && BOUNDS.maxX <= maxX && BOUNDS.maxY <= maxY;
    }

    /**
     * True when the two boxes share at least one point; touching edges count.
     */
    public boolean intersects(final RectBounds BOUNDS) {
        if (isEmpty() || null == BOUNDS || BOUNDS.isEmpty()) { return false; }
        // Each test compares one box's max with the other's min. Equal values pass, so boxes that
        // share only an edge or a corner intersect.
        return BOUNDS.maxX >= minX && BOUNDS.maxY >= minY && BOUNDS.minX <= maxX && BOUNDS.minY <= maxY;
    }

    /**
     * An empty box gives a rectangle with negative width or height.
     */
    public Rectangle getRectangle() { return new Rectangle(minX, minY, getWidth(), getHeight()); }

    /**
     * The box as an SVG viewBox attribute, e.g. viewBox="0.0 0.0 200.0 100.0".
     */
    public String toSvgString() {
        // The numbers come from Double.toString, so values of 1e7 or more are written in E
        // notation, e.g. 1.0E7.
        return new StringBuilder().append("viewBox=\"").append(minX).append(" ").append(minY).append(" ").append(getWidth()).append(" ").append(getHeight()).append("\"").toString();
    }
}
