/*
 * STAND-IN for the lexer of the Aussom language server, which can't be had here (see
 * AussomLspSession). A plain lexer of the script syntax: keywords, "strings" (one line, \ escapes),
 * // comments, numbers, names and punctuation. It also reports what the stand-in server needs for
 * diagnostics (an unclosed string or bracket) and the names a document defines.
 */
package com.jalsalix.aussomlsp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class AussomLexer {

    static final List<String> KEYWORDS = List.of("include", "class", "extends", "extern", "static",
            "public", "private", "const", "if", "else", "while", "for", "break", "continue", "return",
            "try", "catch", "throw", "switch", "case", "default", "new", "this", "null", "true", "false",
            "instanceof");

    /** Keywords after which a name is a class name. */
    private static final Set<String> BEFORE_TYPE = Set.of("class", "extends", "new", "instanceof");
    private static final List<String> OPERATORS =
            List.of("==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "*=", "/=", "++", "--");

    enum Kind { KEYWORD, STRING, COMMENT, NUMBER, TYPE, NAME, PUNCT }

    /** A token on one line; {@code col} counts UTF-16 units from the line start. */
    record Token(Kind kind, int line, int col, int length, String text, boolean unclosed) { }

    /** One problem found in a document. */
    record Problem(int line, int col, int length, String message) { }

    private AussomLexer() { }

    static List<Token> lex(String text) {
        final List<Token> out = new ArrayList<>();
        int line = 0;
        int lineStart = 0;
        int i = 0;
        String prevKeyword = null;
        while (i < text.length()) {
            final char c = text.charAt(i);
            final int start = i;
            if (c == '\n') {
                line++;
                lineStart = ++i;
                continue;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            Kind kind;
            boolean unclosed = false;
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                kind = Kind.COMMENT;
            } else if (c == '"') {
                i++;
                unclosed = true;
                while (i < text.length() && text.charAt(i) != '\n') {
                    final char s = text.charAt(i++);
                    if (s == '\\' && i < text.length() && text.charAt(i) != '\n') {
                        i++;
                    } else if (s == '"') {
                        unclosed = false;
                        break;
                    }
                }
                kind = Kind.STRING;
            } else if (Character.isDigit(c)) {
                while (i < text.length() && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    i++;
                    while (i < text.length() && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                kind = Kind.NUMBER;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                final String word = text.substring(start, i);
                kind = KEYWORDS.contains(word) ? Kind.KEYWORD
                        : prevKeyword != null && BEFORE_TYPE.contains(prevKeyword) ? Kind.TYPE : Kind.NAME;
            } else {
                i++;
                for (String op : OPERATORS) {
                    if (text.startsWith(op, start)) {
                        i = start + op.length();
                        break;
                    }
                }
                kind = Kind.PUNCT;
            }
            final String tokenText = text.substring(start, i);
            out.add(new Token(kind, line, start - lineStart, i - start, tokenText, unclosed));
            if (kind != Kind.COMMENT) {
                prevKeyword = kind == Kind.KEYWORD ? tokenText : null;
            }
        }
        return out;
    }

    /** Unclosed strings, and brackets that are unclosed, unopened or closed by the wrong kind. */
    static List<Problem> problems(List<Token> tokens) {
        final List<Problem> out = new ArrayList<>();
        final Deque<Token> open = new ArrayDeque<>();
        for (Token t : tokens) {
            if (t.kind() == Kind.STRING && t.unclosed()) {
                out.add(new Problem(t.line(), t.col(), t.length(), "Unclosed string."));
            } else if (t.kind() == Kind.PUNCT && "([{".contains(t.text())) {
                open.push(t);
            } else if (t.kind() == Kind.PUNCT && ")]}".contains(t.text())) {
                final Token o = open.poll();
                if (o == null) {
                    out.add(new Problem(t.line(), t.col(), 1, "Unexpected '" + t.text() + "'."));
                } else if ("([{".indexOf(o.text()) != ")]}".indexOf(t.text())) {
                    out.add(new Problem(t.line(), t.col(), 1, "'" + o.text() + "' is closed by '" + t.text() + "'."));
                }
            }
        }
        for (Token o : open) {
            out.add(new Problem(o.line(), o.col(), 1, "Unclosed '" + o.text() + "'."));
        }
        return out;
    }

    /**
     * Names the document defines: assigned names ({@code x = ...}), class names, and methods
     * ({@code name(...) { ... }}).
     */
    static Set<String> definedNames(List<Token> tokens) {
        final Set<String> out = new LinkedHashSet<>();
        final List<Token> code = tokens.stream().filter(t -> t.kind() != Kind.COMMENT).toList();
        for (int k = 0; k < code.size(); k++) {
            final Token t = code.get(k);
            if (t.kind() == Kind.TYPE && k > 0 && code.get(k - 1).text().equals("class")) {
                out.add(t.text());
            } else if (t.kind() == Kind.NAME && k + 1 < code.size()) {
                final String next = code.get(k + 1).text();
                if (next.equals("=") || next.equals("(") && opensBody(code, k + 1)) {
                    out.add(t.text());
                }
            }
        }
        return out;
    }

    /** Whether the bracket at {@code k} is closed and followed by a '{'. */
    private static boolean opensBody(List<Token> code, int k) {
        int depth = 0;
        for (int j = k; j < code.size(); j++) {
            final String s = code.get(j).text();
            if (s.equals("(")) {
                depth++;
            } else if (s.equals(")") && --depth == 0) {
                return j + 1 < code.size() && code.get(j + 1).text().equals("{");
            }
        }
        return false;
    }
}
