/*
 * Holds four mutable corner radii, ordered clockwise from top left. The constructors store the
 * given values directly. Each setter passes its value through Helper.clamp with the bounds 0 and
 * Double.MAX_VALUE. toString renders all four values as a JSON-like object.
 */
package eu.hansolo.fx.gedit.tools;

public class CtxCornerRadii {
    private double topLeft;
    private double topRight;
    private double bottomRight;
    private double bottomLeft;


    /**
     * Sets all four radii to 0 through the four-value constructor.
     */
    public CtxCornerRadii() {
        this(0, 0, 0, 0);
    }
    /**
     * Copies one radius to every corner, so 5 gives 5, 5, 5, 5.
     */
    public CtxCornerRadii(final double radius) {
        this(radius, radius, radius, radius);
    }
    public CtxCornerRadii(final double topLeft, final double topRight, final double bottomRight, final double bottomLeft) {
        this.topLeft     = topLeft;
        this.topRight    = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft  = bottomLeft;
    }


    public double getTopLeft() { return topLeft; }
    public void setTopLeft(final double VALUE) { topLeft = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getTopRight() { return topRight; }
    public void setTopRight(final double VALUE) { topRight = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomRight() { return bottomRight; }
    public void setBottomRight(final double VALUE) { bottomRight = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    public double getBottomLeft() { return bottomLeft; }
    public void setBottomLeft(final double VALUE) { bottomLeft = Helper.clamp(0d, Double.MAX_VALUE, VALUE); }

    @Override
    public String toString() {
        // A radius of 5 prints { "topLeft":5.0, "topRight":5.0, "bottomRight":5.0,
        // "bottomLeft":5.0 }.
        return new StringBuilder().append("{ ")
                                  .append("\"topLeft\":").append(getTopLeft()).append(", ")
                                  .append("\"topRight\":").append(getTopRight()).append(", ")
                                  .append("\"bottomRight\":").append(getBottomRight()).append(", ")
                                  .append("\"bottomLeft\":").append(getBottomLeft()).append(" }")
                                  .toString();
    }
}
