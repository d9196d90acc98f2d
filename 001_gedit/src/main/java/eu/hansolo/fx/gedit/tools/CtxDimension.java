/*
 * Holds a width and height pair that set overwrites in place; the values are stored as given, with
 * no check for negative sizes.
 */
package eu.hansolo.fx.gedit.tools;

/**
 * Mutable width and height.
 */
public class CtxDimension {
    private double width;
    private double height;


    public CtxDimension(final double width, final double height) {
        set(width, height);
    }


    public double getWidth() { return width; }

    public double getHeight() { return height; }

    public void set(final double width, final double height) {
        this.width  = width;
        this.height = height;
    }
}
