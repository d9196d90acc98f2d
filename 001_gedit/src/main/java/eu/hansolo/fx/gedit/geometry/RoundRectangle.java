package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;

import java.awt.geom.RoundRectangle2D;


/**
 * A rectangle with rounded corners; ARC is the width and height of the corner arcs (the diameter,
 * as in GraphicsContext.fillRoundRect), cut down to the width or height where it is larger. The
 * outline is handed on to java.awt.geom.RoundRectangle2D.
 */
public class RoundRectangle extends Shape {
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    /**
     * ARC is used as both arc width and arc height, so the corners are quarter circles of radius
     * ARC / 2 unless they are cut down.
     */
    private final double arc;


    // ******************** Constructors **************************************
    public RoundRectangle(final double X, final double Y, final double WIDTH, final double HEIGHT, final double ARC) {
        x      = X;
        y      = Y;
        width  = WIDTH;
        height = HEIGHT;
        arc    = ARC;
    }


    // ******************** Methods *******************************************
    @Override public Path getAsPath() { return Path.of(new RoundRectangle2D.Double(x, y, width, height, arc, arc)); }

    /**
     * All fields are final, so every call yields the same outline in a freshly built path.
     */
    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return getAsPath().getPathIterator(TRANSFORM); }
}
