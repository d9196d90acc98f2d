package eu.hansolo.fx.gedit.geometry;

import eu.hansolo.fx.gedit.geometry.transform.Affine;


/**
 * The enclosed area of a shape, for boolean operations (union, difference, intersection,
 * exclusive or). The work is handed on to java.awt.geom.Area; the result is read back as a path
 * with new Path(area).
 */
public class Area extends Shape {
    /**
     * The wrapped java.awt.geom.Area; add, subtract, intersect and exclusiveOr change it in place.
     */
    private final java.awt.geom.Area area;


    // ******************** Constructors **************************************
    public Area(final Shape SHAPE) {
        area = new java.awt.geom.Area(SHAPE.toAwtShape());
    }
    private Area(final java.awt.geom.Area AREA) {
        area = AREA;
    }


    // ******************** Methods *******************************************
    public void add(final Area AREA) { area.add(AREA.area); }

    public void subtract(final Area AREA) { area.subtract(AREA.area); }

    public void intersect(final Area AREA) { area.intersect(AREA.area); }

    public void exclusiveOr(final Area AREA) { area.exclusiveOr(AREA.area); }

    public Area copy() {
        // A clone, so boolean operations on the copy leave this area unchanged; the style is
        // copied too.
        final Area copy = new Area((java.awt.geom.Area) area.clone());
        copy.copyStyle(this);
        return copy;
    }

    /**
     * Builds a new Path on every call, so each iterator walks its own snapshot of the area.
     */
    @Override public PathIterator getPathIterator(final Affine TRANSFORM) { return Path.of(area).getPathIterator(TRANSFORM); }

    @Override public Path getAsPath() { return new Path(this); }

    /**
     * The live wrapped area, not a copy.
     */
    @Override java.awt.Shape toAwtShape() { return area; }
}
