package eu.hansolo.fx.gedit.geometry.transform;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Shape;

import java.awt.geom.AffineTransform;


/**
 * A mutable 2D affine transform
 * <pre>
 * [ x' ]   [ mxx mxy mxt ] [ x ]
 * [ y' ] = [ myx myy myt ] [ y ]
 * </pre>
 * The matrix work is handed on to java.awt.geom.AffineTransform. translate, scale and rotate
 * concatenate on the right, so the operation called last is applied to a point first: a scale
 * followed by translate(-cx, 0) moves the point before it is scaled.
 */
public class Affine {
    /**
     * Shared identity; callers take a copy with new Affine(IDENTITY_TRANSFORM) and must not change
     * it.
     */
    public static final Affine          IDENTITY_TRANSFORM = new Affine();
    private       final AffineTransform at;


    // ******************** Constructors **************************************
    public Affine() {
        at = new AffineTransform();
    }
    public Affine(final Affine AFFINE) {
        // The matrix is copied, so later changes to either transform do not reach the other.
        at = new AffineTransform(AFFINE.at);
    }
    /**
     * The six values in the order mxx, myx, mxy, myy, mxt, myt. For example (2, 0, 0, 3, 10, 20)
     * maps (1,1) to (12,23).
     */
    public Affine(final double MXX, final double MYX, final double MXY, final double MYY, final double MXT, final double MYT) {
        at = new AffineTransform(MXX, MYX, MXY, MYY, MXT, MYT);
    }


    // ******************** Methods *******************************************
    public static Affine getScaleInstance(final double SX, final double SY) {
        // This equals scale(SX, SY) applied to an identity transform.
        return new Affine(SX, 0, 0, SY, 0, 0);
    }

    /**
     * With a rotation present, mxx holds the cosine times the scale, not the scale alone.
     */
    public double getMxx() { return at.getScaleX(); }

    /**
     * AffineTransform calls mxy the x shear.
     */
    public double getMxy() { return at.getShearX(); }

    /**
     * A determinant of 0 means the transform cannot be inverted. A negative value means it
     * mirrors.
     */
    public double getDeterminant() { return at.getDeterminant(); }

    public boolean isIdentity() { return at.isIdentity(); }

    public void translate(final double TX, final double TY) { at.translate(TX, TY); }

    public void scale(final double SX, final double SY) { at.scale(SX, SY); }

    /**
     * Rotates by THETA radians about the origin; with y pointing down a positive angle turns
     * clockwise on screen.
     */
    public void rotate(final double THETA) { at.rotate(THETA); }
    /**
     * This is the same as translate(anchor), rotate(THETA), translate(-anchor), so the anchor
     * point stays where it is.
     */
    public void rotate(final double THETA, final double ANCHOR_X, final double ANCHOR_Y) { at.rotate(THETA, ANCHOR_X, ANCHOR_Y); }

    /**
     * Transforms NUM_PTS x,y pairs from SRC into DST; the arrays may be the same.
     */
    public void transform(final double[] SRC, final int SRC_OFF, final double[] DST, final int DST_OFF, final int NUM_PTS) {
        // AffineTransform handles overlapping ranges in the same array.
        at.transform(SRC, SRC_OFF, DST, DST_OFF, NUM_PTS);
    }

    /**
     * Returns a transformed copy as a Path (with the style of SHAPE); SHAPE itself is not changed.
     */
    public Shape createTransformedShape(final Shape SHAPE) {
        // A null shape gives null, and the caller has to check for it.
        if (null == SHAPE) { return null; }
        final Path path = new Path(SHAPE);
        path.transform(this);
        return path;
    }
}
