package com.jalsalix.agr.ai;

import java.util.function.Consumer;

/**
 * Splits a streamed model response into a reasoning channel and an answer
 * channel.
 *
 * <p>Thinking-capable models emit their reasoning inline inside
 * {@code <think>...</think>} tags before the actual answer. The answer
 * channel is kept free of that reasoning, which is forwarded on its own
 * channel.
 *
 * <p>One instance per generation. Tokens arrive split at arbitrary points, so
 * a tag can be split across two calls: this holds back any suffix that could
 * still turn out to be the start of a tag, and only emits once it knows.
 */
final class ThinkSplitter {

    private static final String OPEN = "<think>";
    private static final String CLOSE = "</think>";

    private final StringBuilder pending = new StringBuilder();
    /**
     * True between an opening and a closing tag. It decides which channel emit uses.
     */
    private boolean inThought = false;

    /**
     * Feed one streamed chunk. Whatever is safe to attribute is forwarded to
     * the matching channel immediately; ambiguous trailing text is held.
     *
     * @param chunk   an incremental piece of the streamed reply
     * @param thought receives reasoning text
     * @param answer  receives the final answer text
     */
    void accept(final String chunk, final Consumer<String> thought, final Consumer<String> answer) {
        pending.append(chunk);
        while (true) {
            // Only the tag that would flip the current state is searched for. A stray closing tag
            // while outside a thought passes through as answer text.
            final String tag = inThought ? CLOSE : OPEN;
            final int at = pending.indexOf(tag);
            if (at >= 0) {
                // Text before the tag belongs to the state that is ending, so it is emitted before
                // inThought flips.
                emit(pending.substring(0, at), thought, answer);
                pending.delete(0, at + tag.length());
                inThought = !inThought;
                // Loops because one chunk may hold several tags, e.g. "a<think>b</think>c".
                continue;
            }

            // No complete tag in sight. Hold back any suffix that is a prefix
            // of the tag we are waiting for, in case the rest arrives later.
            final int hold = partialTagLength(pending, tag);
            // e.g. pending "hi <th" waiting for "<think>": hold is 3, so "hi " is released and
            // "<th" is kept.
            final int release = pending.length() - hold;
            if (release > 0) {
                emit(pending.substring(0, release), thought, answer);
                pending.delete(0, release);
            }
            return;
        }
    }

    /**
     * Call once when the stream ends, to flush whatever was being held back.
     * If the stream stopped mid-tag the partial text is still forwarded to the
     * current channel rather than lost.
     *
     * @param thought receives remaining reasoning text
     * @param answer  receives remaining answer text
     */
    void flush(final Consumer<String> thought, final Consumer<String> answer) {
        // Held text goes to the current channel, so an unfinished "<thi" at the end of an answer
        // is shown as is.
        if (pending.length() > 0) {
            emit(pending.toString(), thought, answer);
            pending.setLength(0);
        }
    }

    private void emit(final String text, final Consumer<String> thought, final Consumer<String> answer) {
        if (text.isEmpty()) {
            return;
        }
        if (inThought) {
            thought.accept(text);
        } else {
            answer.accept(text);
        }
    }

    /**
     * Length of the longest suffix of {@code buffer} that is a strict prefix
     * of {@code tag}, or 0. Strict, because a complete tag is handled by the
     * caller's indexOf branch and must not be held here.
     */
    private static int partialTagLength(final StringBuilder buffer, final String tag) {
        // Capped at the tag length minus 1, so at most 6 characters are held for "<think>" and 7
        // for "</think>".
        final int max = Math.min(buffer.length(), tag.length() - 1);
        // Tries the longest candidate first, so the held suffix is as long as it can be.
        for (int len = max; len > 0; len--) {
            final int start = buffer.length() - len;
            boolean matches = true;
            for (int i = 0; i < len; i++) {
                if (buffer.charAt(start + i) != tag.charAt(i)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return len;
            }
        }
        return 0;
    }
}
