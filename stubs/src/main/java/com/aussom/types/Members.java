// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values: an object's members or a frame's locals. */
public class Members {
    private final Map<String, AussomType> map = new LinkedHashMap<>();

    public Members() {
    }

    public synchronized void add(String name, AussomType v) {
        map.put(name, v);
    }

    /** The value, or null when the name is not bound. */
    public synchronized AussomType get(String name) {
        return map.get(name);
    }

    public Map<String, AussomType> getMap() {
        return map;
    }
}
