// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

public class AussomInt extends AussomType {
    private final long value;

    public AussomInt(long value) {
        super(cType.cInt);
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(value);
    }
}
