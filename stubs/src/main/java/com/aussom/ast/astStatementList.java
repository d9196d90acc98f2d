// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/** A sequence of statements (a script body or a function body). */
public class astStatementList extends astNode {
    private final List<astNode> statements = new ArrayList<>();

    public astStatementList() {
    }

    public astStatementList(String fileName, int lineNum) {
        super(fileName, lineNum, 0, 0, 0);
    }

    public List<astNode> getStatements() {
        return statements;
    }
}
