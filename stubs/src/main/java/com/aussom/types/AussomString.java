// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class AussomString extends AussomType {
    private final String value;

    public AussomString(String value) {
        super(cType.cString);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String str() {
        return value;
    }

    @Override
    public String getValueString() {
        return value;
    }

    @Override
    protected String getQuotedString() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /**
     * String.format(args): args[0] is the list of values; printf-style conversions (%s, %d, %f,
     * ...) are applied to this string with the values as Java strings, longs, doubles and booleans.
     */
    public AussomType _format(Environment env, ArrayList<AussomType> args) {
        List<AussomType> vals = new ArrayList<>();
        if (!args.isEmpty() && args.get(0) instanceof AussomList l) {
            vals = l.getValue();
        } else {
            vals.addAll(args);
        }
        Object[] jargs = new Object[vals.size()];
        for (int i = 0; i < jargs.length; i++) {
            AussomType v = vals.get(i);
            if (v instanceof AussomInt n) jargs[i] = n.getValue();
            else if (v instanceof AussomDouble d) jargs[i] = d.getValue();
            else if (v instanceof AussomBool b) jargs[i] = b.getValue();
            else if (v == null || v.isNull()) jargs[i] = null;
            else jargs[i] = v.getValueString();
        }
        try {
            return new AussomString(String.format(value, jargs));
        } catch (IllegalFormatException e) {
            return new AussomException("string.format(): " + e.getMessage());
        }
    }
}
