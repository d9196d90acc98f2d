package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.SandboxResult;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One Hogan request, start to end: the router names the kind of work; a write request gets a
 * program from the writer, which is checked in the sandbox when it is meant to run or load; any
 * other request gets a reply in Hogan's persona. The outcome is a {@link LoopResult}.
 */
public final class HoganLoop {

    /** Token ceilings per step: the router answers with one word. */
    private static final int ROUTE_TOKENS = 16;
    private static final int WRITE_TOKENS = 1024;
    private static final int REPLY_TOKENS = 512;

    private final LoopChatModel model;
    private final Function<String, SandboxResult> sandbox;

    /**
     * @param model   the chat model every step asks
     * @param sandbox checks a program, e.g. by running it under the sandbox security manager
     */
    public HoganLoop(LoopChatModel model, Function<String, SandboxResult> sandbox) {
        this.model = model;
        this.sandbox = sandbox;
    }

    /**
     * Runs {@code request} to its result, blocking; call it off the FX thread.
     *
     * @param onToken receives the writer's or replier's text as it streams
     */
    public LoopResult run(String request, Consumer<String> onToken) {
        long start = System.currentTimeMillis();
        try {
            HoganPrompts.Destination destination = HoganPrompts.destinationOf(request);
            String route = model.askBlocking(null, HoganPrompts.routePrompt(request), ROUTE_TOKENS);
            // A router reply that names no intent falls back on the request's own wording: a
            // request to run or load something wants a program.
            HoganPrompts.Intent intent = HoganPrompts.parseRoute(route).orElse(
                    destination == HoganPrompts.Destination.CHAT ? HoganPrompts.Intent.CHAT : HoganPrompts.Intent.WRITE);

            if (intent != HoganPrompts.Intent.WRITE) {
                String reply = model.askBlocking(HoganPrompts.REPLY_SYSTEM, HoganPrompts.replyPrompt(request),
                        REPLY_TOKENS, onToken);
                return LoopResult.noProgram(reply, HoganPrompts.Destination.CHAT, elapsed(start));
            }

            String reply = model.askBlocking(null, HoganPrompts.writePrompt(request), WRITE_TOKENS, onToken);
            Optional<String> block = HoganPrompts.firstCodeBlock(reply);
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
            return LoopResult.error(String.valueOf(e.getMessage()), elapsed(start));
        }
    }

    /** The reply without its first fenced block (the program). */
    private static String proseOf(String reply) {
        StringBuilder out = new StringBuilder();
        int fences = 0;
        for (String line : reply.split("\n", -1)) {
            boolean fence = line.strip().startsWith("```");
            if (fence && fences < 2) {
                fences++;
                continue;
            }
            if (fences != 1) out.append(line).append('\n');
        }
        return out.toString().strip();
    }

    private static long elapsed(long start) {
        return System.currentTimeMillis() - start;
    }
}
