/*
 * Stores eight mutable radii, a horizontal and a vertical value for each corner, in plain fields
 * with no derived state. The constructors write the fields directly, while each setter sends its
 * value through Helper.clamp with bounds 0 and Double.MAX_VALUE before storing it. The getters
 * return the fields unchanged, and toString reads them through the getters. Every value is
 * independent, so changing one radius never touches another, not even the other radius of the same
 * corner.
 */
package eu.hansolo.fx.gedit.tools.cornerradii;

import eu.hansolo.fx.gedit.tools.Helper;

/**
 * Four independent corner radii, clockwise from top left, each with a horizontal and a vertical
 * radius.
 */
public class CornerRadii {
    /**
     * The two radii of a corner start equal when built, but they diverge as soon as one of their
     * setters is called.
     */
    private double topLeftHorizontal;
    private double topLeftVertical;
    private double topRightHorizontal;
    private double topRightVertical;
    private double bottomRightHorizontal;
    private double bottomRightVertical;
    private double bottomLeftHorizontal;
    private double bottomLeftVertical;


    /**
     * The constructors store values as given, so negative radii are kept; only the setters clamp.
     * A corner given one value gets it as horizontal and vertical radius.
     */
    public CornerRadii() {
        // Delegates to the four-value constructor, so all eight fields start at 0.
        this(0, 0, 0, 0);
    }
    /**
     * For example, new CornerRadii(4) stores 4 in all eight fields.
     */
    public CornerRadii(final double radius) {
        this(radius, radius, radius, radius);
    }
    /**
     * Arguments run clockwise from top left, matching the field order; each one is written to both
     * radii of its corner.
     */
    public CornerRadii(final double topLeft, final double topRight, final double bottomRight, final double bottomLeft) {
        this.topLeftHorizontal     = topLeft;
        this.topLeftVertical       = topLeft;
        this.topRightHorizontal    = topRight;
        this.topRightVertical      = topRight;
        this.bottomRightHorizontal = bottomRight;
        this.bottomRightVertical   = bottomRight;
        this.bottomLeftHorizontal  = bottomLeft;
        this.bottomLeftVertical    = bottomLeft;
    }


    public double getTopLeftHorizontal() { return topLeftHorizontal; }
    /**
     * Only this field changes; getTopLeftVertical keeps its previous value even when this one is
     * clamped.
     */
    public void setTopLeftHorizontal(final double VALUE) { topLeftHorizontal = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getTopLeftVertical() { return topLeftVertical; }
    /**
     * The clamp bounds are the same for every setter, so no radius is limited by the shape's size
     * or by the other radii.
     */
    public void setTopLeftVertical(final double VALUE) { topLeftVertical = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getTopRightHorizontal() { return topRightHorizontal; }
    public void setTopRightHorizontal(final double VALUE) { topRightHorizontal = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getTopRightVertical() { return topRightVertical; }
    public void setTopRightVertical(final double VALUE) { topRightVertical = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomRightHorizontal() { return bottomRightHorizontal; }
    public void setBottomRightHorizontal(final double VALUE) { bottomRightHorizontal = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomRightVertical() { return bottomRightVertical; }
    public void setBottomRightVertical(final double VALUE) { bottomRightVertical = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomLeftHorizontal() { return bottomLeftHorizontal; }
    public void setBottomLeftHorizontal(final double VALUE) { bottomLeftHorizontal = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomLeftVertical() { return bottomLeftVertical; }
    public void setBottomLeftVertical(final double VALUE) { bottomLeftVertical = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    /**
     * Reads through the getters, so a negative value passed to a constructor appears here
     * unchanged.
     */
    @Override
    public String toString() {
        // Builds JSON-like text, e.g. { "topLeftHorizontal":0.0, "topLeftVertical":0.0, ...,
        // "bottomLeftVertical":0.0 }.
        return new StringBuilder().append("{ ")
                                  .append("\"topLeftHorizontal\":").append(getTopLeftHorizontal()).append(", ")
                                  .append("\"topLeftVertical\":").append(getTopLeftVertical()).append(", ")
                                  .append("\"topRightHorizontal\":").append(getTopRightHorizontal()).append(", ")
                                  .append("\"topRightVertical\":").append(getTopRightVertical()).append(", ")
                                  .append("\"bottomRightHorizontal\":").append(getBottomRightHorizontal()).append(", ")
                                  .append("\"bottomRightVertical\":").append(getBottomRightVertical()).append(", ")
                                  .append("\"bottomLeftHorizontal\":").append(getBottomLeftHorizontal()).append(", ")
                                  .append("\"bottomLeftVertical\":").append(getBottomLeftVertical()).append(" }")
                                  .toString();
    }
}
