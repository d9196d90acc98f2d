// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

/**
 * One statement of a script (one non-blank line): include a.b; / name = expr; / print expr; /
 * throw expr; / expr;. getName() is the include name or the assigned name.
 */
public class astStatement extends astNode {
    public enum Kind { INCLUDE, ASSIGN, PRINT, THROW, EXPR }

    private final Kind kind;
    private final astExpr expression;

    public astStatement(String fileName, int line, int col, int colEnd, Kind kind, String name, astExpr expression) {
        super(fileName, line, col, line, colEnd);
        this.kind = kind;
        setName(name);
        this.expression = expression;
    }

    public Kind getKind() {
        return kind;
    }

    /** The expression, or null for include. */
    public astExpr getExpression() {
        return expression;
    }
}
