package eu.hansolo.fx.gedit.geometry;

/**
 * Iterates over the segments of a path.
 */
public interface PathIterator {

    /**
     * Segment type codes returned by currentSegment; NONE lies outside the range 0 to 4 used for
     * real segments.
     */
    int NONE        = -1;
    /**
     * MOVE_TO and LINE_TO fill two coordinates, QUAD_TO four, BEZIER_TO six, and CLOSE none.
     */
    int MOVE_TO     = 0;
    int LINE_TO     = 1;
    int QUAD_TO     = 2;
    int BEZIER_TO   = 3;
    int CLOSE       = 4;

    /**
    * Get the winding rule for this path iterator
    *
    * @return the winding rule
    */
    Path.WindingRule getWindingRule();

    /**
    * Gets the end state of this path iterator
    *
    * @return true if all segments have been visited
    */
    boolean isDone();

    /**
    * Discard the current segment and move to the next in the path iterator
    */
    void next();

    /**
    * Gets the current segment in the path iterator
    *
    * @param coords array receiving the segment coordinates
    * @return the segment type
    */
    int currentSegment(final double[] coords);
}
