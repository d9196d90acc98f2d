/*
 * A straight segment between two points; each call to getAsPath builds a new Path with a move to
 * start and a line to end, so edits to that path leave the line unchanged.
 */
package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;


/**
 * A straight line between two points.
 */
public class Line extends Shape {
    private final Point start;
    private final Point end;


    // ******************** Constructors **************************************
    public Line(final Point START, final Point END) {
        start = new Point(START);
        end   = new Point(END);
    }


    // ******************** Methods *******************************************
    @Override public Path getAsPath() {
        final Path path = new Path();
        // The move must come first, because lineTo on an empty Path throws
        // IllegalPathStateException.
        path.moveTo(start);
        path.lineTo(end);
        return path;
    }

    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return getAsPath().getPathIterator(TRANSFORM); }
}
