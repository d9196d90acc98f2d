package eu.hansolo.fx.gedit.tools;

/**
 * Mutable box of x, y, width and height, used as hit area of the handles drawn on a canvas.
 */
public class CtxBounds {
    private double x;
    private double y;
    private double width;
    private double height;


    public CtxBounds(final double x, final double y, final double width, final double height) {
        set(x, y, width, height);
    }


    public void set(final double x, final double y, final double width, final double height) {
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
    }

    /**
     * The box is moved while its size is kept.
     */
    public void setX(final double x) { this.x = x; }

    public void setY(final double y) { this.y = y; }

    /**
     * The edges count as inside, e.g. a box at (0,0) of size 6 contains (6,6).
     */
    public boolean contains(final double x, final double y) {
        // With a negative width or height, no point is contained.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
    }
}
