// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astExpr;
import com.aussom.ast.astStatement;
import com.aussom.ast.astStatementList;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses script text in the stand-in's plain form: one statement per non-blank line, ending in
 * ';'. Lines starting with "//", and a first line starting with "#!", are skipped. Errors are
 * added to the diagnostics list; the line in error is left out.
 */
final class ScriptParser {
    private final String fileName;
    private final List<ParseDiagnostic> diagnostics;
    private String src;
    private int pos;
    private int line;

    ScriptParser(String fileName, List<ParseDiagnostic> diagnostics) {
        this.fileName = fileName;
        this.diagnostics = diagnostics;
    }

    /** Parses text whose first line has the number firstLine. */
    astStatementList parse(String text, int firstLine) {
        astStatementList list = new astStatementList(fileName, firstLine);
        String[] lines = text.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String t = lines[i].trim();
            if (t.isEmpty() || t.startsWith("//") || (i == 0 && t.startsWith("#!"))) continue;
            try {
                list.getStatements().add(statement(lines[i], firstLine + i));
            } catch (ParseError e) {
                diagnostics.add(new ParseDiagnostic(fileName, firstLine + i, e.col, "error", e.getMessage()));
            }
        }
        return list;
    }

    private static final class ParseError extends Exception {
        final int col;

        ParseError(String msg, int col) {
            super(msg);
            this.col = col;
        }
    }

    private astStatement statement(String text, int lineNo) throws ParseError {
        src = text;
        line = lineNo;
        pos = 0;
        skipWs();
        int start = pos;
        int end = src.stripTrailing().length();
        if (end == 0 || src.charAt(end - 1) != ';') throw error("expected ';' at the end of the statement", end + 1);
        src = src.substring(0, end - 1);
        int col = start + 1;
        astStatement st;
        String word = peekIdent();
        if ("include".equals(word)) {
            pos += word.length();
            skipWs();
            int s = pos;
            while (pos < src.length() && (Character.isJavaIdentifierPart(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
            String name = src.substring(s, pos);
            if (name.isEmpty()) throw error("expected a module name after include", pos + 1);
            st = new astStatement(fileName, line, col, end, astStatement.Kind.INCLUDE, name, null);
        } else if ("print".equals(word) || "throw".equals(word)) {
            pos += word.length();
            astExpr e = expression();
            st = new astStatement(fileName, line, col, end,
                    word.equals("print") ? astStatement.Kind.PRINT : astStatement.Kind.THROW, null, e);
        } else if (word != null && isAssign(word)) {
            pos += word.length();
            skipWs();
            pos++; // '='
            astExpr e = expression();
            st = new astStatement(fileName, line, col, end, astStatement.Kind.ASSIGN, word, e);
        } else {
            st = new astStatement(fileName, line, col, end, astStatement.Kind.EXPR, null, expression());
        }
        skipWs();
        if (pos < src.length()) throw error("unexpected '" + src.substring(pos) + "'", pos + 1);
        return st;
    }

    private boolean isAssign(String word) {
        int p = pos + word.length();
        while (p < src.length() && Character.isWhitespace(src.charAt(p))) p++;
        return p < src.length() && src.charAt(p) == '=' && (p + 1 >= src.length() || src.charAt(p + 1) != '=');
    }

    private astExpr expression() throws ParseError {
        skipWs();
        if (pos >= src.length()) throw error("expected an expression", pos + 1);
        int col = pos + 1;
        char c = src.charAt(pos);
        if (c == '"') return lit(col, string());
        if (c == '[') {
            pos++;
            List<astExpr> items = new ArrayList<>();
            if (!accept(']')) {
                do {
                    items.add(expression());
                } while (accept(','));
                expect(']');
            }
            return new astExpr(fileName, line, col, astExpr.Kind.LIST, null, null, null, items, null);
        }
        if (c == '{') {
            pos++;
            List<astExpr> items = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            if (!accept('}')) {
                do {
                    skipWs();
                    if (pos >= src.length() || src.charAt(pos) != '"') throw error("expected a string key", pos + 1);
                    keys.add(string());
                    expect(':');
                    items.add(expression());
                } while (accept(','));
                expect('}');
            }
            return new astExpr(fileName, line, col, astExpr.Kind.MAP, null, null, null, items, keys);
        }
        if (Character.isDigit(c) || (c == '-' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            int s = pos++;
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || ".eE".indexOf(src.charAt(pos)) >= 0
                    || ((src.charAt(pos) == '-' || src.charAt(pos) == '+') && "eE".indexOf(src.charAt(pos - 1)) >= 0))) {
                pos++;
            }
            String num = src.substring(s, pos);
            try {
                if (num.matches("-?\\d+")) return lit(col, Long.parseLong(num));
                return lit(col, Double.parseDouble(num));
            } catch (NumberFormatException e) {
                throw error("bad number '" + num + "'", col);
            }
        }
        String id = peekIdent();
        if (id == null) throw error("unexpected '" + c + "'", col);
        pos += id.length();
        switch (id) {
            case "true": return lit(col, Boolean.TRUE);
            case "false": return lit(col, Boolean.FALSE);
            case "null": return lit(col, null);
            default: break;
        }
        skipWs();
        if (accept('.')) {
            skipWs();
            String m = peekIdent();
            if (m == null) throw error("expected a function name after '.'", pos + 1);
            pos += m.length();
            expect('(');
            List<astExpr> args = new ArrayList<>();
            if (!accept(')')) {
                do {
                    args.add(expression());
                } while (accept(','));
                expect(')');
            }
            return new astExpr(fileName, line, col, astExpr.Kind.CALL, null, id, m, args, null);
        }
        return new astExpr(fileName, line, col, astExpr.Kind.NAME, null, id, null, null, null);
    }

    private astExpr lit(int col, Object v) {
        return new astExpr(fileName, line, col, astExpr.Kind.LITERAL, v, null, null, null, null);
    }

    private String string() throws ParseError {
        int col = pos + 1;
        pos++; // opening quote
        StringBuilder sb = new StringBuilder();
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c == '\\' && pos < src.length()) {
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(e); break;
                }
            } else {
                sb.append(c);
            }
        }
        throw error("unterminated string", col);
    }

    private String peekIdent() {
        if (pos >= src.length() || !Character.isJavaIdentifierStart(src.charAt(pos))) return null;
        int p = pos;
        while (p < src.length() && Character.isJavaIdentifierPart(src.charAt(p))) p++;
        return src.substring(pos, p);
    }

    private void skipWs() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private boolean accept(char c) {
        skipWs();
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws ParseError {
        if (!accept(c)) throw error("expected '" + c + "'", pos + 1);
    }

    private ParseError error(String msg, int col) {
        return new ParseError(msg, col);
    }
}
