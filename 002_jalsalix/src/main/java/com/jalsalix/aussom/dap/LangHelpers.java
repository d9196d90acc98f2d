package com.jalsalix.aussom.dap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/** Source-text helpers for launching Aussom programs. */
public final class LangHelpers {

    /** File extension of Aussom script-mode files (top-level statements, no main class). */
    public static final String SCRIPT_EXTENSION = ".auss";

    private LangHelpers() { }

    /** True when the file name marks a script-mode program (extension .auss, any case). */
    public static boolean isScriptModeFileName(String fileName) {
        // ROOT locale, so the check does not depend on the default locale: ".AUSS" matches too.
        return fileName != null && fileName.toLowerCase(java.util.Locale.ROOT).endsWith(SCRIPT_EXTENSION);
    }

    /** True when the file's first line starts with "#!"; false when it cannot be read. */
    public static boolean firstLineStartsWithShebang(File f) {
        // Only "#!" is checked, so the platform default charset is enough here.
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String first = br.readLine();
            return first != null && first.startsWith("#!");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blanks a leading "#!" line. Its line break is kept, so the following lines keep their line
     * numbers.
     */
    public static String stripShebang(String src) {
        if (src == null || !src.startsWith("#!")) return src;
        int nl = src.indexOf('\n');
        // The text from the first '\n' on is kept, that '\n' included: "#!x\nprint" becomes
        // "\nprint". A lone shebang line becomes "". With "\r\n" line ends, the '\r' is removed
        // along with the shebang line.
        return nl < 0 ? "" : src.substring(nl);
    }

    /**
     * One line of Aussom source that binds the script arguments as the list args, e.g.
     * {@code args = ["a", "b c"];}.
     */
    public static String buildArgsBindingPrelude(List<String> args) {
        StringBuilder sb = new StringBuilder("args = [");
        // A null list binds an empty list: "args = [];".
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append('"');
                String a = args.get(i);
                for (int j = 0; j < a.length(); j++) {
                    char c = a.charAt(j);
                    // Escaped so that each argument stays a single string literal on one line.
                    // Example: a"b becomes "a\"b".
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default: sb.append(c); break;
                    }
                }
                sb.append('"');
            }
        }
        return sb.append("];").toString();
    }
}
