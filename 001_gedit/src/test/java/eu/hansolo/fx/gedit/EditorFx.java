package eu.hansolo.fx.gedit;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;


/**
 * Test support: starts the JavaFX toolkit once per JVM, shows an Editor in a window the way the
 * Test program does, runs code on the FX thread and sends mouse input to the Editor's top layer.
 */
final class EditorFx {
    /**
     * Guarded by the synchronized start(), so concurrent test classes start the toolkit at most
     * once.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) { return; }
        CompletableFuture<Void> up = new CompletableFuture<>();
        try {
            // Platform.startup may only be called once per JVM and throws IllegalStateException if
            // the toolkit already runs; then there is nothing to wait for.
            Platform.startup(() -> up.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            up.complete(null);
        }
        // Without this, closing the last window would shut the toolkit down, and it could not be
        // started again for later tests.
        Platform.setImplicitExit(false);
        // Blocks until the startup runnable has run on the FX thread.
        up.join();
        started = true;
    }

    /**
     * Runs JOB on the FX thread and waits up to 20 s. It must not be called from the FX thread:
     * the queued job could only run after the current one returns, so the wait would end in the
     * timeout.
     */
    static <T> T fx(final Supplier<T> job) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(job.get()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Assertion failures (Errors) and runtime exceptions from the job reach the test
            // unchanged; checked ones are wrapped.
            if (e.getCause() instanceof RuntimeException re) { throw re; }
            if (e.getCause() instanceof Error er) { throw er; }
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            // A timeout or an interrupted wait ends up here.
            throw new RuntimeException(e);
        }
    }

    static void fx(final Runnable job) { fx(() -> { job.run(); return null; }); }

    /** A shown 600x400 editor, as in Test.init/start. */
    static Editor showEditor() {
        start();
        return fx(() -> {
            Editor editor = new Editor(600, 400);
            editor.setContinuesAdd(false);
            Stage stage = new Stage();
            stage.setScene(new Scene(editor));
            stage.show();
            return editor;
        });
    }

    /** Sends a mouse event of TYPE at (X, Y) in top layer coordinates, as the pointer would. */
    static void mouse(final Editor editor, final javafx.event.EventType<MouseEvent> type, final double x, final double y, final boolean shift, final boolean ctrl, final int clicks) {
        // The MouseEvent constructor takes scene and screen coordinates, so the top-layer point is
        // converted first; the screen point is given the scene values.
        Point2D scene = editor.topLayer.localToScene(x, y);
        // The primary button counts as held only while pressing and dragging.
        boolean down  = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
        // Alt and meta are never down, stillSincePress is always true and no pick result is given.
        MouseEvent e  = new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, clicks,
                                       shift, ctrl, false, false, down, false, false, false, false, true, null);
        // Dispatched straight to the top layer without picking, so any node drawn above it in the
        // scene does not take the event.
        Event.fireEvent(editor.topLayer, e);
    }

    /** Moves to (X, Y) and presses and releases the primary button there. */
    static void click(final Editor editor, final double x, final double y) {
        // The move carries 0 clicks, the press, release and click carry 1.
        mouse(editor, MouseEvent.MOUSE_MOVED, x, y, false, false, 0);
        mouse(editor, MouseEvent.MOUSE_PRESSED, x, y, false, false, 1);
        mouse(editor, MouseEvent.MOUSE_RELEASED, x, y, false, false, 1);
        mouse(editor, MouseEvent.MOUSE_CLICKED, x, y, false, false, 1);
    }

    /** Presses at (X1, Y1), drags in a few steps to (X2, Y2) and releases there. */
    static void drag(final Editor editor, final double x1, final double y1, final double x2, final double y2) {
        mouse(editor, MouseEvent.MOUSE_MOVED, x1, y1, false, false, 0);
        mouse(editor, MouseEvent.MOUSE_PRESSED, x1, y1, false, false, 1);
        // the first drag event comes right next to the press point, as with a real pointer
        mouse(editor, MouseEvent.MOUSE_DRAGGED, x1 + Math.signum(x2 - x1), y1 + Math.signum(y2 - y1), false, false, 0);
        for (int i = 1 ; i <= 4 ; i++) {
            // Quarter steps that end on the target: 300 to 340 gives 310, 320, 330, 340, so the
            // release lands where the last drag did.
            mouse(editor, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, false, false, 0);
        }
        mouse(editor, MouseEvent.MOUSE_RELEASED, x2, y2, false, false, 1);
    }

    /** Draws a rectangle with the rectangle tool from (X1, Y1) to (X2, Y2) and returns its node. */
    static eu.hansolo.fx.gedit.tree.GNode<eu.hansolo.fx.gedit.geometry.Path> rect(final Editor editor, final double x1, final double y1, final double x2, final double y2) {
        // Two clicks give opposite corners. The new node is taken as the last one in getNodes.
        return fx(() -> {
            editor.setAddRectangle(true);
            click(editor, x1, y1);
            click(editor, x2, y2);
            return editor.getNodes().get(editor.getNodes().size() - 1);
        });
    }
}
