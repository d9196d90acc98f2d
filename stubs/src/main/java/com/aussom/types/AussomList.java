// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import java.util.ArrayList;

public class AussomList extends AussomType {
    private final ArrayList<AussomType> value = new ArrayList<>();

    public AussomList() {
        super(cType.cList);
    }

    public void add(AussomType v) {
        value.add(v);
    }

    /** The live backing list. */
    public ArrayList<AussomType> getValue() {
        return value;
    }

    public int size() {
        return value.size();
    }

    @Override
    public String getValueString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < value.size(); i++) {
            if (i > 0) sb.append(", ");
            AussomType v = value.get(i);
            sb.append(v == null ? "null" : v.getQuotedString());
        }
        return sb.append(']').toString();
    }
}
