package eu.hansolo.fx.gedit.geometry.tools;

/**
 * This exception is thrown when a particular path operation is not allowed in
 * the current state of the path.
 *
 */
public class IllegalPathStateException extends RuntimeException {
    /**
     * Constructs an <code>IllegalPathStateException</code> without
     * a detail message.
     * @see java.lang.Exception
     */
    public IllegalPathStateException() {
    }

    /**
     * Constructs an <code>IllegalPathStateException</code> with
     * the specified detail message.
     * @param S the detail message
     * @see java.lang.Exception
     */
    public IllegalPathStateException(final String S) {
        // Unchecked, so path methods can throw it without declaring it; callers must know which
        // operations depend on the path state.
        super(S);
    }
}
