// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

/** An error as a script value: a type string and a text. */
public class AussomException extends AussomType {
    private final String exceptionType;
    private final String text;

    public AussomException(String text) {
        this("Exception", text);
    }

    public AussomException(String exceptionType, String text) {
        super(cType.cException);
        this.exceptionType = exceptionType;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getExceptionTypeString() {
        return exceptionType;
    }

    @Override
    public String getValueString() {
        return exceptionType + ": " + text;
    }
}
