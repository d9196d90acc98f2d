/*
 * Holds an axis-aligned rectangle as its top-left corner plus size and turns it into a closed
 * four-corner Path for the Shape machinery. Max and centre values are derived from x, y, width and
 * height on each call, and a negative width or height is stored as given.
 */
package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;


/**
 * An axis-aligned rectangle given by its top-left corner and size.
 */
public class Rectangle extends Shape {
    private double x;
    private double y;
    private double width;
    private double height;


    // ******************** Constructors **************************************
    public Rectangle(final double X, final double Y, final double WIDTH, final double HEIGHT) {
        set(X, Y, WIDTH, HEIGHT);
    }


    // ******************** Methods *******************************************
    public void set(final double X, final double Y, final double WIDTH, final double HEIGHT) {
        x      = X;
        y      = Y;
        width  = WIDTH;
        height = HEIGHT;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public double getMinX() { return x; }
    public double getMinY() { return y; }
    /**
     * For example, x = 10 and width = 30 give 40; with a negative width this lies left of getMinX.
     */
    public double getMaxX() { return x + width; }
    public double getMaxY() { return y + height; }
    public double getCenterX() { return x + width / 2.0; }
    public double getCenterY() { return y + height / 2.0; }

    /**
     * The four corners clockwise from (x,y), closed; the first point of the path is (x,y).
     */
    @Override public Path getAsPath() {
        final Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + width, y);
        path.lineTo(x + width, y + height);
        path.lineTo(x, y + height);
        path.closePath();
        return path;
    }

    /**
     * A new Path is built on each call, so a later set is seen by the next iteration.
     */
    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return getAsPath().getPathIterator(TRANSFORM); }
}
