// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

import java.util.List;

/**
 * An expression: a literal (value is a Long, Double, String, Boolean or null), a bound name, a
 * list or map literal (items; keys for a map) or a call name.method(items).
 */
public class astExpr extends astNode {
    public enum Kind { LITERAL, NAME, LIST, MAP, CALL }

    private final Kind kind;
    private final Object value;
    private final String method;
    private final List<astExpr> items;
    private final List<String> keys;

    public astExpr(String fileName, int line, int col, Kind kind, Object value, String name, String method,
                   List<astExpr> items, List<String> keys) {
        super(fileName, line, col, line, 0);
        this.kind = kind;
        this.value = value;
        setName(name);
        this.method = method;
        this.items = items;
        this.keys = keys;
    }

    public Kind getKind() {
        return kind;
    }

    public Object getValue() {
        return value;
    }

    public String getMethod() {
        return method;
    }

    public List<astExpr> getItems() {
        return items;
    }

    public List<String> getKeys() {
        return keys;
    }
}
