// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

/** A parse error with its position. */
public class ParseDiagnostic {
    private final String fileName;
    private final int line;
    private final int col;
    private final String severity;
    private final String message;

    public ParseDiagnostic(String fileName, int line, int col, String severity, String message) {
        this.fileName = fileName;
        this.line = line;
        this.col = col;
        this.severity = severity;
        this.message = message;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLine() {
        return line;
    }

    public int getCol() {
        return col;
    }

    public String getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }
}
