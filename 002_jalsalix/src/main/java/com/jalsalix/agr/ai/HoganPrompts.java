package com.jalsalix.agr.ai;

import com.jalsalix.agr.ui.help.DocSearchIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prompt templates and reply parsing for the Hogan assistant.
 *
 * This class owns the shared contract: the wording of each prompt and how a reply is
 * interpreted. It is pure string work.
 */
public final class HoganPrompts {

    /** The kinds of work Hogan routes a request to. */
    public enum Intent {
        SEARCH,
        WRITE,
        INSPECT,
        EXPLAIN,
        CHAT
    }

    /** The system line sent to the router; shared so every model routes on the same contract. */
    public static final String ROUTE_DIRECTIVE =
            "Classify this request as one of: search, write, inspect, explain, chat.";

    /** The system line that gives Hogan its persona when replying. */
    public static final String REPLY_SYSTEM =
            "Your name is Hogan. You are an assistant for the Aussom programming language. You answer questions about Aussom and write Aussom code that runs in AGR's REPL.";

    private HoganPrompts() {
    }

    // ---- router ---------------------------------------------------------------------------

    /** The routing directive followed by the request, for the router model. */
    public static String routePrompt(String request) {
        // A null request becomes an empty string, so the prompt is the directive followed by two
        // newlines.
        return ROUTE_DIRECTIVE + "\n\n" + safe(request);
    }

    /**
     * Map the router's text reply to an {@link Intent}, tolerating case, whitespace, backticks,
     * and a trailing period. Empty when nothing matches.
     */
    public static Optional<Intent> parseRoute(String reply) {
        if (reply == null) {
            return Optional.empty();
        }
        // Lower-casing with Locale.ROOT keeps the enum name comparison independent of the default
        // locale.
        String t = reply.strip().toLowerCase(Locale.ROOT);
        // Backticks are removed anywhere in the text, so "`search`" and "se`arch" both become
        // "search"; the strip afterwards drops spaces left inside the backticks.
        t = t.replace("`", "").strip();
        // Only one trailing period is removed, so "search.." does not match.
        if (t.endsWith(".")) {
            t = t.substring(0, t.length() - 1).strip();
        }
        // Matching is exact after cleanup, so a reply with extra words such as "search intent"
        // gives empty.
        for (Intent i : Intent.values()) {
            if (i.name().toLowerCase(Locale.ROOT).equals(t)) {
                return Optional.of(i);
            }
        }
        return Optional.empty();
    }

    // ---- write (author) -------------------------------------------------------------------

    /** The prompt sent to the writer: the request alone - no chat persona. */
    public static String writePrompt(String request) {
        return safe(request);
    }

    // ---- reply (inspect / explain) --------------------------------------------------------

    /** The prompt for an inspect or explain answer: the request alone. */
    public static String replyPrompt(String request) {
        return safe(request);
    }

    /**
     * Extract the first fenced code block from a model reply, or empty if there is none.
     */
    public static Optional<String> firstCodeBlock(String reply) {
        if (reply == null) {
            return Optional.empty();
        }
        // The -1 limit keeps trailing empty strings, so blank lines at the end of an unterminated
        // block are kept in its body.
        String[] lines = reply.split("\n", -1);
        StringBuilder sb = null;
        for (String line : lines) {
            if (sb == null) {
                // A bare ``` matches FENCE_OPEN too (empty language), so the first fence line
                // opens a block whether or not it names a language.
                if (FENCE_OPEN.matcher(line).matches()) {
                    sb = new StringBuilder();
                }
            } else if (FENCE_CLOSE.matcher(line).matches()) {
                return Optional.of(sb.toString());
            } else {
                // Every kept line gets a trailing newline, so "```\nx\n```" yields "x\n", not "x".
                sb.append(line).append('\n');
            }
        }
        // An unterminated block is treated as ending at the end of the reply.
        if (sb != null && !sb.toString().isBlank()) {
            return Optional.of(sb.toString());
        }
        return Optional.empty();
    }

    /** Which toolkit a piece of Aussom code targets, from the includes it uses. */
    public enum Flavour {
        /** No toolkit include - the default when nothing declares otherwise. */
        PLAIN,
        /** JavaFX - an {@code include fx...}. */
        JAVAFX,
        /** FXGL - an {@code include fxgl...}. */
        FXGL
    }

    /**
     * The {@link Flavour} a program targets, read from its includes (neither = plain,
     * {@code include fx...} = JavaFX, {@code include fxgl...} = FXGL).
     */
    public static Flavour flavourOfProgram(String program) {
        return flavourOf(includesOf(program));
    }

    /** The distinct include names a program declares, in first-seen order. */
    public static List<String> includesOf(String program) {
        List<String> names = new ArrayList<>();
        if (program == null) {
            return names;
        }
        for (String line : program.split("\n", -1)) {
            Matcher m = INCLUDE_LINE.matcher(line);
            // Only whole-line includes ending in ';' count; anything after the semicolon, a
            // trailing comment included, makes the line fail to match.
            if (m.matches() && !names.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /**
     * The {@link Flavour} implied by a set of include names: FXGL if any include is
     * {@code fxgl} / {@code fxgl.*}, else JavaFX if any is {@code fx} / {@code fx.*}, else plain.
     */
    public static Flavour flavourOf(List<String> includes) {
        if (includes == null) {
            return Flavour.PLAIN;
        }
        boolean javafx = false;
        for (String inc : includes) {
            // Returning at the first FXGL include means a later "fx" include cannot downgrade the
            // result, whatever the include order.
            if (inc.equals("fxgl") || inc.startsWith("fxgl.")) {
                return Flavour.FXGL; // FXGL wins over JavaFX.
            }
            // "fxgl" is ruled out by the test above, so this test only sees non-FXGL names;
            // "fxfoo" matches neither and stays plain.
            if (inc.equals("fx") || inc.startsWith("fx.")) {
                javafx = true;
            }
        }
        return javafx ? Flavour.JAVAFX : Flavour.PLAIN;
    }

    private static final Pattern INCLUDE_LINE =
            Pattern.compile("^\\s*include\\s+([A-Za-z0-9_.]+)\\s*;\\s*$");

    /**
     * The doc sections wanted for {@code request}. {@code DESCRIPTION} and {@code METHODS}
     * are always included; {@code CSS} is added only when the request is about looks and
     * styling.
     */
    public static Set<DocSearchIndex.Section> sectionsFor(String request) {
        Set<DocSearchIndex.Section> out = EnumSet.of(
                DocSearchIndex.Section.DESCRIPTION, DocSearchIndex.Section.METHODS);
        // A null request still gets DESCRIPTION and METHODS, the same default as a request with no
        // styling words.
        if (request == null) {
            return out;
        }
        String t = request.toLowerCase(Locale.ROOT);
        for (String w : STYLE_WORDS) {
            // Plain substring search would turn "blackboard" or "lookup" into styling requests;
            // containsWord needs a non-alphanumeric on both sides.
            if (containsWord(t, w)) {
                out.add(DocSearchIndex.Section.CSS);
                break;
            }
        }
        return out;
    }

    /**
     * Where a "run it"-shaped request should land: {@link Destination#ENGINE} (run it in the
     * live session), {@link Destination#CODE_WINDOW} (load it into the REPL code box only), or
     * {@link Destination#CHAT} (no run/open verb, just answer in chat).
     */
    public enum Destination { ENGINE, CODE_WINDOW, CHAT }

    private static final String[] RUN_PHRASES = {
            "run it", "run this", "run that", "execute it", "execute this", "execute that",
            "and run it", "then run it",
    };
    private static final String[] EDITOR_PHRASES = {
            "code window", "code box", "in the editor", "to the editor", "into the editor",
            "load it", "load this", "open it in the editor",
    };

    /**
     * The landing for {@code request}: editor first (a "load it" wins over a generic "execute"),
     * then run, else chat.
     */
    public static Destination destinationOf(String request) {
        if (request == null) {
            return Destination.CHAT;
        }
        String t = request.toLowerCase(Locale.ROOT);
        // Editor phrases are checked before run phrases so "load it and run it" lands in the code
        // window, matching the rule in the javadoc.
        for (String phrase : EDITOR_PHRASES) {
            if (t.contains(phrase)) {
                return Destination.CODE_WINDOW;
            }
        }
        // Matching is by plain substring, so "run it" also fires inside "rerun it" and "run
        // items".
        for (String phrase : RUN_PHRASES) {
            if (t.contains(phrase)) {
                return Destination.ENGINE;
            }
        }
        return Destination.CHAT;
    }

    /** Words in a request that mean styling was asked for - and so the CSS section is needed. */
    private static final String[] STYLE_WORDS = {
            "style", "styled", "styling", "css", "colour", "color", "colored", "coloured",
            "background", "foreground", "font", "bold", "italic", "underline", "border",
            "padding", "margin", "theme", "themed", "look", "looks", "appearance", "highlight",
            "shadow", "opacity", "rounded", "corner", "gradient",
            "red", "blue", "green", "yellow", "orange", "purple", "black", "white",
            "grey", "gray",
    };

    /** {@code true} when {@code haystack} contains {@code word} delimited by non-alphanumerics. */
    private static boolean containsWord(String haystack, String word) {
        int from = 0;
        while (true) {
            int i = haystack.indexOf(word, from);
            if (i < 0) {
                return false;
            }
            // Letters and digits count as word characters, so "bold" matches in "bold-text" but
            // not in "boldly".
            boolean leftOk = i == 0 || !Character.isLetterOrDigit(haystack.charAt(i - 1));
            int end = i + word.length();
            boolean rightOk = end >= haystack.length()
                    || !Character.isLetterOrDigit(haystack.charAt(end));
            if (leftOk && rightOk) {
                return true;
            }
            // Advancing by one rather than by the word length lets a later, properly delimited
            // occurrence be found after a rejected one, e.g. "red" inside "colored red".
            from = i + 1;
        }
    }

    /** A short label naming the slices in {@code sections} for chat disclosure (e.g. "API"). */
    public static String describeSections(Set<DocSearchIndex.Section> sections) {
        if (sections == null || sections.isEmpty()) {
            return "";
        }
        // CSS alone reads "CSS"; a set without CSS or METHODS, such as DESCRIPTION only, reads
        // "description only".
        if (sections.contains(DocSearchIndex.Section.CSS)) {
            return sections.contains(DocSearchIndex.Section.METHODS)
                    ? "API and CSS" : "CSS";
        }
        if (sections.contains(DocSearchIndex.Section.METHODS)) {
            return "API";
        }
        return "description only";
    }

    // ---- internals ------------------------------------------------------------------------

    /** A code-fence opening line, capturing an optional language after the backticks. */
    private static final Pattern FENCE_OPEN = Pattern.compile("^\\s*```([A-Za-z0-9_+-]*)\\s*$");
    /** A code-fence closing line. */
    private static final Pattern FENCE_CLOSE = Pattern.compile("^\\s*```\\s*$");

    private static String stripFences(String reply) {
        StringBuilder sb = new StringBuilder();
        for (String line : reply.split("\n", -1)) {
            // Every fence line is dropped, opening and closing alike, while the lines between them
            // are kept.
            if (!FENCE_OPEN.matcher(line).matches() && !FENCE_CLOSE.matcher(line).matches()) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
