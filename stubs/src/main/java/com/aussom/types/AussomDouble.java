// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

public class AussomDouble extends AussomType {
    private final double value;

    public AussomDouble(double value) {
        super(cType.cDouble);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(value);
    }
}
