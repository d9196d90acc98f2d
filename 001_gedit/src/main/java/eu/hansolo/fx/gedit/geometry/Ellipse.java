package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;

import java.awt.geom.Ellipse2D;


/**
 * The ellipse that fits the box X, Y, WIDTH, HEIGHT, drawn as four cubic curves (handed on to
 * java.awt.geom.Ellipse2D).
 */
public class Ellipse extends Shape {
    /**
     * The bounding box of the ellipse, not its centre and radii.
     */
    private final double x;
    private final double y;
    private final double width;
    private final double height;


    // ******************** Constructors **************************************
    public Ellipse(final double X, final double Y, final double WIDTH, final double HEIGHT) {
        x      = X;
        y      = Y;
        width  = WIDTH;
        height = HEIGHT;
    }


    // ******************** Methods *******************************************
    @Override public Path getAsPath() { return Path.of(new Ellipse2D.Double(x, y, width, height)); }

    /**
     * The transform is applied to that fresh path only.
     */
    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return getAsPath().getPathIterator(TRANSFORM); }
}
