/*
 * Exercises LoopChatModel against a small model file. One shared MODEL serves most tests and is
 * closed once after all of them, while the close test and the load-failure test build their own.
 * Replies arrive through a ReplySink, whose token, done and failed calls sink and ask turn into a
 * CompletableFuture. Each test therefore waits with a 30-second timeout instead of polling. The
 * tests cover warm-up, streaming, blocking answers, cancellation, closing with work queued, and a
 * file that is not a model.
 */
package com.jalsalix.agr.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the llama.cpp stand-in built into target/native/llama and its model file in stubs/models. */
public class LoopChatModelTest {
    static final LoopChatModel MODEL = new LoopChatModel(Path.of("../stubs/models/hogan-tiny.txt"), null);

    @AfterAll
    static void close() {
        // Closed once after every test, since all the tests that use it share it.
        MODEL.close();
    }

    /** Hands each token on; completes full with the full text, or the failure. */
    static LoopChatModel.ReplySink sink(CompletableFuture<String> full, Consumer<String> onToken) {
        return new LoopChatModel.ReplySink() {
            public void token(String text) { onToken.accept(text); }
            public void done(String text) { full.complete(text); }
            public void failed(String message) { full.completeExceptionally(new Exception(message)); }
        };
    }

    /** Streams a reply; completes with the tokens and the full text, or the failure. */
    static CompletableFuture<String> ask(String prompt, List<String> tokens, Runnable onToken) {
        CompletableFuture<String> full = new CompletableFuture<>();
        // Each token is added to the list before onToken runs, so a callback such as cancel acts
        // after that token is recorded. The reply is capped at 400 tokens.
        MODEL.ask(null, prompt, 400, sink(full, text -> { tokens.add(text); onToken.run(); }));
        return full;
    }

    @Test
    void warmUpLoadsTheModel() throws Exception {
        CompletableFuture<Double> ready = new CompletableFuture<>();
        MODEL.warmUp(ready::complete, m -> ready.completeExceptionally(new Exception(m)));
        // Warm-up reports a non-negative double on success. A failure message becomes an exception
        // that makes get throw.
        assertTrue(ready.get(30, TimeUnit.SECONDS) >= 0);
        assertTrue(MODEL.isLoaded());
    }

    @Test
    void askStreamsTokensAndFinishesAtTheEndToken() throws Exception {
        // The list is thread-safe because tokens are added on the model's side while the test
        // reads the list.
        List<String> tokens = new CopyOnWriteArrayList<>();
        String full = ask("How do I make a list?", tokens, () -> { }).get(30, TimeUnit.SECONDS);
        assertTrue(tokens.size() > 1);
        // Joining the streamed tokens must give exactly the final text, so done reports nothing
        // beyond what was streamed.
        assertEquals(String.join("", tokens), full);
        // the corpus answer to this question, ended by <|im_end|> well before the 400-token cap
        assertTrue(full.contains("square brackets"), full);
    }

    @Test
    void askBlockingReturnsTheAnswerWithoutTheThinking() throws Exception {
        String reply = MODEL.askBlocking("You are Hogan, the assistant of agr. Answer briefly.", "Who are you?", 400);
        // Every answer in the model's corpus opens with <think>...</think>; ThinkSplitter drops it.
        assertTrue(reply.contains("Hogan"), reply);
        assertFalse(reply.contains("think>") || reply.contains("The user asks"), reply);
    }

    @Test
    void cancelStopsAReplyAtTheNextToken() throws Exception {
        List<String> tokens = new CopyOnWriteArrayList<>();
        // Calling cancel from every token callback stops the reply after its first token. The
        // future still completes normally, with only what was streamed, at most 3 characters.
        String full = ask("How do I declare a class?", tokens, MODEL::cancel).get(30, TimeUnit.SECONDS);
        assertEquals(String.join("", tokens), full);
        assertTrue(full.length() <= 3, full);
    }

    @Test
    void closeWaitsForTheRunningReplyAndFailsTheQueuedOne() throws Exception {
        // A separate model on the same file, so closing it leaves the shared MODEL open.
        LoopChatModel model = new LoopChatModel(MODEL.getModelPath(), null);
        CountDownLatch streaming = new CountDownLatch(1);
        CompletableFuture<String> running = new CompletableFuture<>();
        CompletableFuture<String> queued = new CompletableFuture<>();
        // The first token holds the worker, so the second ask is still queued when close begins.
        model.ask(null, "How do I make a list?", 400, sink(running, text -> {
            streaming.countDown();
            // Sleeping 200 ms on each token keeps the worker busy with this reply.
            try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }));
        model.ask(null, "Who are you?", 400, sink(queued, text -> { }));
        assertTrue(streaming.await(30, TimeUnit.SECONDS));
        model.close();
        // This is checked right after close returns, without waiting, so close must wait for the
        // running reply to finish normally.
        assertTrue(running.isDone() && !running.isCompletedExceptionally());
        ExecutionException e = assertThrows(ExecutionException.class, () -> queued.get(10, TimeUnit.SECONDS));
        // The queued request fails with exactly this message.
        assertEquals("The model has been closed.", e.getCause().getMessage());
    }

    @Test
    void aFileThatIsNoModelFailsTheLoad(@TempDir Path dir) throws Exception {
        // A text file given a model extension.
        Path bad = Files.writeString(dir.resolve("bad.gguf"), "no model here");
        try (LoopChatModel model = new LoopChatModel(bad, null)) {
            CompletableFuture<String> failed = new CompletableFuture<>();
            // Both outcomes complete the same future. The marker "loaded" would fail the
            // startsWith check, so only a load failure passes.
            model.warmUp(s -> failed.complete("loaded"), failed::complete);
            assertTrue(failed.get(30, TimeUnit.SECONDS).startsWith("Could not load the model"));
            assertFalse(model.isLoaded());
        }
    }
}
