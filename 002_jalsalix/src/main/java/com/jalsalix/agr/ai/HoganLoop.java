package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.SandboxResult;
import com.jalsalix.agr.ui.help.DocSearchIndex;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One Hogan request, start to end: the router names the kind of work; a write request gets a
 * program from the writer, which is checked in the sandbox when it is meant to run or load; any
 * other request gets a reply in Hogan's persona. Apart from plain chat, the prompt carries the
 * documentation pages the request finds, narrowed to the sections it needs. The outcome is a
 * {@link LoopResult}.
 */
public final class HoganLoop {

    /** Token ceilings per step: the router answers with one word. */
    private static final int ROUTE_TOKENS = 16;
    /**
     * The writer gets twice the reply budget, because its answer carries a whole program.
     */
    private static final int WRITE_TOKENS = 1024;
    private static final int REPLY_TOKENS = 512;
    /** Reference material: pages per request and characters per page and in all. */
    private static final int REF_PAGES = 3;
    private static final int REF_EACH = 1500;
    /**
     * REF_TOTAL is below REF_PAGES * REF_EACH (3 * 1500 = 4500), so the overall cap can cut the
     * last page short.
     */
    private static final int REF_TOTAL = 4000;

    private final LoopChatModel model;
    private final Function<String, SandboxResult> sandbox;
    private final DocSearchIndex docs;

    /**
     * @param model   the chat model every step asks
     * @param sandbox checks a program, e.g. by running it under the sandbox security manager
     * @param docs    the documentation index, or null when there are no local docs
     */
    public HoganLoop(LoopChatModel model, Function<String, SandboxResult> sandbox, DocSearchIndex docs) {
        this.model = model;
        this.sandbox = sandbox;
        this.docs = docs;
    }

    /**
     * Runs {@code request} to its result, blocking; call it off the FX thread.
     *
     * @param onToken receives the writer's or replier's text as it streams
     * @param onRead  receives one line naming the documentation pages read, when any were
     */
    public LoopResult run(String request, Consumer<String> onToken, Consumer<String> onRead) {
        // The start time is taken before the try so that error results report their elapsed time
        // too.
        long start = System.currentTimeMillis();
        try {
            // The destination comes from the request's wording alone, before and apart from the
            // router's answer.
            HoganPrompts.Destination destination = HoganPrompts.destinationOf(request);
            String route = model.askBlocking(null, HoganPrompts.routePrompt(request), ROUTE_TOKENS);
            // A router reply that names no intent falls back on the request's own wording: a
            // request to run or load something wants a program.
            HoganPrompts.Intent intent = HoganPrompts.parseRoute(route).orElse(
                    destination == HoganPrompts.Destination.CHAT ? HoganPrompts.Intent.CHAT : HoganPrompts.Intent.WRITE);

            // Plain chat skips the documentation lookup, so onRead is never called for it.
            String reference = intent == HoganPrompts.Intent.CHAT ? "" : reference(request, onRead);
            // Every intent other than WRITE gets a persona reply, and the result is always marked
            // CHAT.
            if (intent != HoganPrompts.Intent.WRITE) {
                String reply = model.askBlocking(HoganPrompts.REPLY_SYSTEM,
                        HoganPrompts.replyPrompt(request) + reference, REPLY_TOKENS, onToken);
                return LoopResult.noProgram(reply, HoganPrompts.Destination.CHAT, elapsed(start));
            }

            String reply = model.askBlocking(null, HoganPrompts.writePrompt(request) + reference,
                    WRITE_TOKENS, onToken);
            Optional<String> block = HoganPrompts.firstCodeBlock(reply);
            // With no fenced block, the reply is handed back as text under the requested
            // destination.
            if (block.isEmpty()) {
                return LoopResult.noProgram(reply, destination, elapsed(start));
            }
            String program = block.get();
            String prose = proseOf(reply);
            HoganPrompts.Flavour flavour = HoganPrompts.flavourOfProgram(program);
            // A program only shown in the chat is not run, so it is not checked.
            if (destination == HoganPrompts.Destination.CHAT) {
                return LoopResult.unchecked(program, prose, flavour, elapsed(start));
            }
            SandboxResult checked = sandbox.apply(program);
            return LoopResult.from(checked, program, prose, flavour, destination, elapsed(start));
        } catch (Exception e) {
            // String.valueOf turns a null message into "null"; run never throws, and any failure
            // becomes an error result.
            return LoopResult.error(String.valueOf(e.getMessage()), elapsed(start));
        }
    }

    /**
     * The pages the request finds, as text to append to a prompt ("" when none): each under its
     * name, with the sections {@link HoganPrompts#sectionsFor} wants.
     */
    private String reference(String request, Consumer<String> onRead) {
        // Without an index, or before it is ready, no reference is added and onRead is not called.
        if (docs == null || !docs.isReady()) return "";
        List<String> names = docs.searchFirst(request, REF_PAGES).hits().stream().map(DocSearchIndex.Hit::name).toList();
        Set<DocSearchIndex.Section> sections = HoganPrompts.sectionsFor(request);
        DocSearchIndex.Excerpts ex = docs.excerptsFor(names, sections, REF_EACH, REF_TOTAL);
        // When no excerpt is found, nothing is appended and onRead is not called.
        if (ex.found().isEmpty()) return "";
        StringBuilder sb = new StringBuilder("\n\nReference:\n");
        for (DocSearchIndex.Excerpt e : ex.found()) {
            sb.append("\n## ").append(e.name()).append("\n").append(e.text()).append('\n');
        }
        onRead.accept("Read " + String.join(", ", ex.found().stream().map(DocSearchIndex.Excerpt::name).toList())
                + " (" + HoganPrompts.describeSections(sections) + ").");
        return sb.toString();
    }

    /** The reply without its first fenced block (the program). */
    private static String proseOf(String reply) {
        StringBuilder out = new StringBuilder();
        // This counts the opening and the closing fence of the first block; fences after those two
        // stay in the prose.
        int fences = 0;
        // A limit of -1 keeps trailing empty lines; the final strip removes them.
        for (String line : reply.split("\n", -1)) {
            boolean fence = line.strip().startsWith("```");
            if (fence && fences < 2) {
                fences++;
                continue;
            }
            // Lines while fences is 1 are inside the program and are skipped; e.g. "a", fence,
            // "x", fence, "b" gives "a\nb".
            if (fences != 1) out.append(line).append('\n');
        }
        return out.toString().strip();
    }

    private static long elapsed(long start) {
        return System.currentTimeMillis() - start;
    }
}
