package com.jalsalix.agr.ai;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * The loop's own chat model, in-process via the FFM llama.cpp bridge.
 *
 * <p>One generation runs at a time on a single worker thread; further
 * submissions wait their turn.
 *
 * <p>{@link ThinkSplitter} routes the reasoning stream away from the
 * reply. The reasoning is dropped, so it never becomes part of the text
 * that is returned.
 */
public final class LoopChatModel implements AutoCloseable {

    /** Context window allocated for the loop's conversation. */
    public static final int CONTEXT_SIZE = 32768;

    /**
     * Zero offloaded layers keeps the whole model on the CPU.
     */
    private static final int GPU_LAYERS = 0;
    /**
     * Low temperature with a min-p cutoff keeps replies close to the most likely tokens, and the
     * fixed seed makes sampling repeatable for the same prompt and state.
     */
    private static final float TEMPERATURE = 0.2f;
    private static final float MIN_P = 0.05f;
    private static final int SEED = 1234;

    // Prompt roles. Literal values rather than magic strings at the call site.
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";

    private final Path modelPath;
    private final String libraryOverride;

    /**
     * A single thread serialises every load, generation and context clear, so the native handles
     * below are only ever touched from this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "agr-hogan-loop");
        // Daemon, so a generation still running does not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });

    /**
     * These handles are created lazily by start() on the worker thread. They stay NULL until then,
     * and close() only frees them once loaded is true.
     */
    private Arena arena;
    private LlamaNative llama;
    private MemorySegment model = MemorySegment.NULL;
    private MemorySegment vocab = MemorySegment.NULL;
    private MemorySegment template = MemorySegment.NULL;
    private MemorySegment context = MemorySegment.NULL;
    private MemorySegment sampler = MemorySegment.NULL;

    /**
     * Volatile so that close() and cancel(), called from other threads, are seen by the generation
     * loop at its next token.
     */
    private volatile boolean loaded = false;
    private volatile boolean closed = false;
    private volatile boolean cancelled = false;

    /**
     * Where a streaming reply goes: {@code token} per answer piece, then
     * exactly one of {@code done} / {@code failed}, from the worker thread.
     */
    public interface ReplySink {
        /**
         * Called once per streamed token.
         *
         * @param text an incremental piece of the reply
         */
        void token(String text);

        /**
         * Called once with the full reply.
         *
         * @param full everything streamed for this submission
         */
        void done(String full);

        /**
         * Called once in place of {@link #done(String)} when the model fails.
         *
         * @param message the failure reason
         */
        void failed(String message);
    }

    /**
     * Create a model handle. Nothing is loaded until the first generation or
     * an explicit {@link #warmUp}.
     *
     * @param modelPath      the GGUF file to load
     * @param libraryOverride an explicit directory holding the native library,
     *                       or {@code null} to use the bundled one
     */
    public LoopChatModel(final Path modelPath, final String libraryOverride) {
        this.modelPath = modelPath;
        this.libraryOverride = libraryOverride;
    }

    /**
     * @return the path to the GGUF file this model loads
     */
    public Path getModelPath() {
        return modelPath;
    }

    /**
     * @return {@code true} once the model is loaded and ready to generate
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Load the model ahead of the first submission.
     *
     * @param onReady   called with the load time in seconds
     * @param onFailed  called with the failure message
     */
    public void warmUp(final DoubleConsumer onReady, final Consumer<String> onFailed) {
        // Runs on the worker, so a warm-up queued ahead of an ask finishes loading before that ask
        // starts.
        worker.submit(() -> {
            final long began = System.currentTimeMillis();
            try {
                start();
                // Elapsed wall time in seconds, e.g. 3420 ms is reported as 3.42.
                onReady.accept((System.currentTimeMillis() - began) / 1000.0);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                onFailed.accept(String.valueOf(e.getMessage()));
            }
        });
    }

    /**
     * Stop whatever is generating. Safe from any thread. Generation ends at
     * the next token and the reply so far is delivered through {@code done}.
     */
    public void cancel() {
        // Only sets a flag. The loop in oneShot checks it before sampling each token, and oneShot
        // resets it when the next submission starts.
        cancelled = true;
    }

    /**
     * Submit a prompt. Streams through the sink; completes off the caller's
     * thread.
     *
     * @param systemPrompt the instructions, or {@code null} / blank for none
     * @param prompt       the prompt to submit
     * @param maxTokens    ceiling on generated tokens; {@code <= 0} means the context size
     * @param sink         where the streamed reply is delivered
     */
    public void ask(final String systemPrompt, final String prompt, final int maxTokens,
            final ReplySink sink) {
        worker.submit(() -> {
            oneShot(systemPrompt, prompt, maxTokens, sink);
        });
    }

    /**
     * Run one prompt synchronously and return the reply, throwing on failure.
     * Unlike {@link #ask}, this blocks until the reply is complete.
     *
     * @param systemPrompt the instructions
     * @param prompt       the request
     * @param maxTokens    hard ceiling on generated tokens
     * @return the full reply
     * @throws Exception if generation fails
     */
    public String askBlocking(final String systemPrompt, final String prompt, final int maxTokens)
            throws Exception {
        return askBlocking(systemPrompt, prompt, maxTokens, token -> { });
    }

    /**
     * Run one prompt synchronously, streaming the reply through
     * {@code onToken} as it is generated, and return the full reply, throwing
     * on failure.
     *
     * @param systemPrompt the instructions
     * @param prompt       the request
     * @param maxTokens    hard ceiling on generated tokens
     * @param onToken      called with each generated token as it arrives, on
     *                     the model worker thread
     * @return the full reply
     * @throws Exception if generation fails
     */
    public String askBlocking(final String systemPrompt, final String prompt, final int maxTokens,
            final Consumer<String> onToken) throws Exception {
        final StringBuilder out = new StringBuilder();
        final StringBuilder err = new StringBuilder();
        // Counted down by exactly one of done or failed, so await returns once per submission.
        final CountDownLatch done = new CountDownLatch(1);
        ask(systemPrompt, prompt, maxTokens, new ReplySink() {
            @Override
            public void token(final String text) {
                onToken.accept(text);
            }

            @Override
            public void done(final String full) {
                out.append(full);
                done.countDown();
            }

            @Override
            public void failed(final String message) {
                err.append(message);
                done.countDown();
            }
        });
        // This waits without a timeout. Calling it from the worker thread itself would deadlock,
        // because the submitted task queues behind the caller.
        done.await();
        // Failure is detected by a non-empty message. describe() never yields a blank one, so any
        // failure is caught here.
        if (err.length() > 0) {
            throw new Exception(err.toString());
        }
        return out.toString();
    }

    /**
     * Run one prompt in a scratch conversation. The context is cleared
     * before and after, so nothing accumulates across calls.
     */
    private void oneShot(final String systemPrompt, final String prompt, final int maxTokens,
            final ReplySink sink) {
        // Reset before starting, so a cancel that arrived while no generation was running does not
        // stop this one.
        cancelled = false;
        try {
            // Loads the model on the first call. Any load failure lands in the catch below and is
            // reported through sink.failed.
            start();

            // The system message is included only when one was given.
            String[] messageRoles = { ROLE_USER };
            String[] messageContents = { safe(prompt) };
            if (systemPrompt != null && !systemPrompt.isBlank()) {
                messageRoles = new String[] { ROLE_SYSTEM, ROLE_USER };
                messageContents = new String[] { systemPrompt, safe(prompt) };
            }
            // The final true asks the template for the assistant-turn opener, so generation
            // continues as the reply.
            final String rendered = llama.applyChatTemplate(template, messageRoles,
                    messageContents, true);
            // Cleared before decoding, so tokens left by an earlier call cannot leak into this
            // prompt.
            clearContext();
            decode(rendered);

            final StringBuilder reply = new StringBuilder();
            final ThinkSplitter splitter = new ThinkSplitter();
            final Consumer<String> onAnswer = text -> {
                reply.append(text);
                sink.token(text);
            };
            // A cap of zero or less falls back to CONTEXT_SIZE, e.g. 32768 tokens. The context
            // itself may fill up before that.
            int cap = maxTokens;
            if (cap <= 0) {
                cap = CONTEXT_SIZE;
            }
            // One confined arena per generation holds the native buffers for token text and
            // single-token decodes, and releases them when the loop ends.
            try (Arena call = Arena.ofConfined()) {
                for (int i = 0; i < cap; i++) {
                    // A stop by close or cancel leaves the loop normally, so the partial reply
                    // still goes to done rather than failed.
                    if (closed || cancelled) {
                        break;
                    }
                    final int token = llama.sample(sampler, context);
                    // The end token is neither shown nor decoded.
                    if (llama.isEndOfGeneration(vocab, token)) {
                        break;
                    }
                    final String piece = llama.tokenText(vocab, token, call);
                    // The reasoning stream is not used for the run; it is
                    // consumed and dropped here, never shown back.
                    splitter.accept(piece, ignored -> { }, onAnswer);
                    // Each sampled token is fed back into the context so the next sample follows
                    // from it.
                    final int rc = llama.decodeTokens(context, new int[] { token }, call);
                    if (rc != 0) {
                        throw new IllegalStateException(
                                "The model stopped decoding (code " + rc + ").");
                    }
                }
            }
            // Releases any text held back as a possible partial tag, so the end of the reply is
            // not lost.
            splitter.flush(ignored -> { }, onAnswer);
            clearContext();
            sink.done(reply.toString());
        } catch (Throwable t) {
            try {
                // Cleanup is best effort. An error here must not stop failed from being called.
                clearContext();
            } catch (Throwable ignored) {
                // Swallow: we're already in the failure path.
            }
            sink.failed(describe(t));
        }
    }

    // Wipe the KV cache so the next generation starts from a clean slate.
    private void clearContext() {
        // Before the first successful load there is no context to clear. This also covers a
        // start() that failed partway.
        if (!loaded) {
            return;
        }
        MemorySegment memory = llama.memoryOf(context);
        // Sequence -1 and positions 0 to -1 cover every sequence and every position, so the whole
        // KV cache is emptied.
        llama.sequenceRemove(memory, 0, -1, -1);
    }

    private void decode(final String text) {
        try (Arena call = Arena.ofConfined()) {
            final int[] tokens = llama.tokenize(vocab, text, true, call);
            // An empty prompt decodes nothing. Generation then samples from whatever state the
            // context holds.
            if (tokens.length == 0) {
                return;
            }
            // A prompt longer than the context is rejected up front, with a readable message,
            // rather than handed to the native decode.
            if (tokens.length > llama.contextSize(context)) {
                throw new IllegalStateException("This step's prompt is " + tokens.length
                        + " tokens and does not fit in a " + llama.contextSize(context)
                        + "-token context. Reduce the reference material.");
            }
            final int rc = llama.decodeTokens(context, tokens, call);
            if (rc != 0) {
                throw new IllegalStateException(
                        "The model could not read the prompt (code " + rc + ").");
            }
        }
    }

    // ---------------------------------------------------------------- loading

    private void start() {
        if (closed) {
            throw new IllegalStateException("The model has been closed.");
        }
        // Loading happens once. After a partial failure loaded stays false, so the next call
        // retries from the top with a fresh arena and library handle.
        if (loaded) {
            return;
        }

        final Path libDir = LlamaNative.resolveLibraryDir(libraryOverride);
        if (libDir == null) {
            throw new IllegalStateException("Could not find the llama.cpp libraries. They ship in "
                    + "native/llama/" + LlamaNative.platformDirectory() + "; set "
                    + "\"llamaLibPath\" in config.yaml to use your own.");
        }

        // A shared arena, because the handles it backs outlive any single call. close() releases
        // it.
        arena = Arena.ofShared();
        llama = new LlamaNative(libDir, arena);
        // Logging is silenced before the backends load, so their start-up output is suppressed
        // too.
        llama.silenceLogs();
        llama.backendLoadAll();

        model = llama.loadModel(modelPath, GPU_LAYERS);
        if (model.equals(MemorySegment.NULL)) {
            arena.close();
            throw new IllegalStateException("Could not load the model: " + modelPath.toAbsolutePath());
        }

        vocab = llama.vocabOf(model);
        template = llama.chatTemplate(model);
        if (template.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            arena.close();
            throw new IllegalStateException(
                    "This model has no chat template, so it cannot be prompted as a chat model.");
        }

        // One thread per available processor.
        context = llama.createContext(model, CONTEXT_SIZE, Runtime.getRuntime().availableProcessors());
        if (context.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            arena.close();
            throw new IllegalStateException(
                    "Could not create an inference context for " + CONTEXT_SIZE + " tokens.");
        }

        sampler = llama.createSampler(TEMPERATURE, MIN_P, SEED);
        // Set last, so loaded being true means every handle above is valid.
        loaded = true;
    }

    private static String describe(final Throwable t) {
        final String m = t.getMessage();
        // Falls back to the exception class name, so the failure text is never null or blank.
        return (m == null || m.isBlank()) ? t.getClass().getSimpleName() : m;
    }

    private static String safe(final String s) {
        return s == null ? "" : s;
    }

    @Override
    public void close() {
        // Set first, so a generation in progress stops at its next token check.
        closed = true;
        // Queued submissions still run and fail fast in start(), and the wait keeps the native
        // frees below from running while a generation is still finishing.
        worker.shutdown();
        try {
            worker.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            // The sampler handle is not freed here; only the context and model are.
            if (loaded) {
                llama.freeContext(context);
                llama.freeModel(model);
            }
        } catch (Throwable ignored) {
            // Best-effort release during shutdown.
        }
        if (arena != null) {
            try {
                arena.close();
            } catch (Throwable ignored) {
                // Best-effort release during shutdown.
            }
        }
        loaded = false;
    }
}
