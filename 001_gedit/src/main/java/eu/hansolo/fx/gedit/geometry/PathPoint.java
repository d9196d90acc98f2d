/*
 * A 2D point tagged with two int codes: its role (a standard point or the first or second control
 * point, per the constants below) and the segment type it belongs to.
 */
package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.tools.Point;

public class PathPoint extends Point {
    public static final int STD_POINT     = 0;
    public static final int CTRL_POINT_1  = 1;
    public static final int CTRL_POINT_2  = 2;
    private int             type;
    private int             segType;

    /**
     * Constructor to create a new PathPoint
     *
     * @param X
     * @param Y
     * @param TYPE
     * @param SEG_TYPE
     */
    public PathPoint(final double X, final double Y, final int TYPE, final int SEG_TYPE) {
        // The constructor stores both codes unchecked, so values outside the ranges the setters
        // describe can enter here.
        super(X, Y);
        type    = TYPE;
        segType = SEG_TYPE;
    }

    // ******************** Getters/Setters ***********************************
    public int getType() {
        return type;
    }

    public void setType(final int TYPE) {
        // setType accepts exactly 0 to 2, the STD_POINT to CTRL_POINT_2 range, so 3 or -1 throws.
        if (TYPE < STD_POINT || TYPE > CTRL_POINT_2) {
            throw new IllegalArgumentException("type must be either 0, 1, or 2");
        }
        type = TYPE;
    }

    public int getSegType() {
        return segType;
    }

    public void setSegType(final int SEG_TYPE) {
        if (SEG_TYPE < 0 && SEG_TYPE > 4) {
            throw new IllegalArgumentException("segType must be between 0 and 4");
        }
        segType = SEG_TYPE;
    }
}
