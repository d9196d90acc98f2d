// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

/** A node of a parsed program with its source position (lines 1-based, 0 = unknown). */
public class astNode {
    /** When set, the debug hook is told to stop before this node runs. */
    public boolean breakpoint = false;

    private String fileName;
    private String name;
    private int lineNum;
    private int colNum;
    private int lineNumEnd;
    private int colNumEnd;

    public astNode() {
    }

    public astNode(String fileName, int lineNum, int colNum, int lineNumEnd, int colNumEnd) {
        this.fileName = fileName;
        this.lineNum = lineNum;
        this.colNum = colNum;
        this.lineNumEnd = lineNumEnd;
        this.colNumEnd = colNumEnd;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getColNum() {
        return colNum;
    }

    public int getLineNumEnd() {
        return lineNumEnd;
    }

    public int getColNumEnd() {
        return colNumEnd;
    }
}
