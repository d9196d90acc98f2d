// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

public class AussomBool extends AussomType {
    private final boolean value;

    public AussomBool(boolean value) {
        super(cType.cBool);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(value);
    }
}
