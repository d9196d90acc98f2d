package eu.hansolo.fx.gedit.geometry.tools;

/**
 * This exception is thrown if an operation is performed requiring the
 * inverse of a transform but the transform is in a
 * non-invertible state.
 *
 */
public class NonInvertibleTransformException extends Exception {

    /**
     * Constructs a <code>NonInvertibleTransformException</code> with the
     * specified message.
     *
     * @param S the specified message
     */
    public NonInvertibleTransformException(final String S) {
        // Checked, so any caller asking for an inverse transform has to handle or declare the
        // non-invertible case.
        super(S);
    }
}
