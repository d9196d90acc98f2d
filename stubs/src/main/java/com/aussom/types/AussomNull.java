// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

public class AussomNull extends AussomType {
    public AussomNull() {
        super(cType.cNull);
    }

    @Override
    public String getValueString() {
        return "null";
    }
}
