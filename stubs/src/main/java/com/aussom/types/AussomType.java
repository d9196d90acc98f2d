// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

/** Base of every script value. */
public abstract class AussomType {
    private final cType type;

    protected AussomType(cType type) {
        this.type = type;
    }

    public cType getType() {
        return type;
    }

    public boolean isNull() {
        return type == cType.cNull;
    }

    public boolean isEx() {
        return type == cType.cException;
    }

    /** The value as text, as print shows it. */
    public abstract String getValueString();

    /** The value as it appears inside a list or map (strings quoted). */
    protected String getQuotedString() {
        return getValueString();
    }

    @Override
    public String toString() {
        return getValueString();
    }
}
