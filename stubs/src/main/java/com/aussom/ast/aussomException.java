// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

/** A script error raised in Java code (natives, the engine). */
public class aussomException extends Exception {
    public aussomException(String message) {
        super(message);
    }

    public aussomException(String message, Throwable cause) {
        super(message, cause);
    }
}
