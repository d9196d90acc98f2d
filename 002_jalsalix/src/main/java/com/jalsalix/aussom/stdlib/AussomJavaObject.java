package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Map;

/**
 * The script's handle on a Java object: the extern object of the Aussom class AussomJavaObject.
 * It holds the Java object and the name of its Java class.
 */
public class AussomJavaObject {
    private Object obj;
    private String name;

    public AussomJavaObject() {
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Converts a Java value into a script value: null to null, strings and chars to strings,
     * booleans to bools, integral numbers to ints, other numbers to doubles, collections and
     * arrays to lists, maps to maps (keys as text), script values unchanged, and anything else to a
     * new AussomJavaObject holding it.
     */
    public AussomType mapResultObject(Environment env, Object value) throws aussomException {
        // Order matters here: script values pass through unchanged before any Java test, and
        // BigInteger is tried as an int before the generic Number branch.
        if (value == null) return new AussomNull();
        if (value instanceof AussomType at) return at;
        if (value instanceof String || value instanceof Character) return new AussomString(value.toString());
        if (value instanceof Boolean b) return new AussomBool(b);
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            return new AussomInt(((Number) value).longValue());
        }
        // bitLength < 64 means the value fits in a long. 2^63-1 (63 bits) becomes an int, while
        // 2^63 (64 bits) becomes a double.
        if (value instanceof BigInteger bi && bi.bitLength() < 64) return new AussomInt(bi.longValue());
        if (value instanceof Number n) return new AussomDouble(n.doubleValue());
        if (value instanceof Iterable<?> it) {
            AussomList l = new AussomList();
            for (Object o : it) l.add(mapResultObject(env, o));
            return l;
        }
        // Primitive arrays work too, because Array.get boxes each element; for example, int[]{1,2}
        // becomes [1, 2].
        if (value.getClass().isArray()) {
            AussomList l = new AussomList();
            for (int i = 0; i < Array.getLength(value); i++) l.add(mapResultObject(env, Array.get(value, i)));
            return l;
        }
        if (value instanceof Map<?, ?> m) {
            AussomMap am = new AussomMap();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Keys become text, so 1 and "1" land on one key and the later entry wins.
                am.getValue().put(String.valueOf(e.getKey()), mapResultObject(env, e.getValue()));
            }
            return am;
        }
        // Anything else is wrapped, not converted. The engine must define the class
        // AussomJavaObject with this class as its extern object.
        AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
        ajo.setObj(value);
        ajo.setName(value.getClass().getName());
        return ao;
    }
}
