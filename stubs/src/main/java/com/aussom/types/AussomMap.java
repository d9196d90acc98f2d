// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class AussomMap extends AussomType {
    private final Map<String, AussomType> value = new LinkedHashMap<>();

    public AussomMap() {
        super(cType.cMap);
    }

    /** The live backing map (insertion ordered). */
    public Map<String, AussomType> getValue() {
        return value;
    }

    public void put(String key, AussomType v) {
        value.put(key, v);
    }

    public int size() {
        return value.size();
    }

    @Override
    public String getValueString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, AussomType> e : value.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            AussomType v = e.getValue();
            sb.append('"').append(e.getKey()).append("\": ").append(v == null ? "null" : v.getQuotedString());
        }
        return sb.append('}').toString();
    }
}
