package com.jalsalix.aussom.stdlib;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The custom-window decoration: wraps content under an optional
 * {@link FxTitleBar} and, for resizable windows, adds edge/corner resize
 * handles with cursor feedback and drag-resize.
 * <p>
 * {@link #resizeBounds} is the pure geometry core. The resize overlay sits
 * above the content and is transparent except across the edge and corner
 * handles; the edges carry one-axis cursors and the corners two-axis cursors.
 */
public final class FxWindowDecorations {

    /** Thickness of the interactive resize band around the edges (px). */
    private static final double EDGE = 6.0;

    /** Size of the two-axis corner grips (px). */
    private static final double CORNER = 12.0;

    /** Minimum resized window size. */
    private static final double MIN_WIDTH = 200.0;
    private static final double MIN_HEIGHT = 120.0;

    /** The eight resize zones. */
    public enum ResizeZone { N, S, E, W, NE, NW, SE, SW }

    private FxWindowDecorations() {
    }

    /**
     * Wrap content in the decoration. When resizable, the decorated pane sits
     * under a {@link ResizeOverlay}; otherwise the pane with title bar and
     * content is returned as is.
     * @param stage Window stage.
     * @param titleBar Custom title bar node.
     * @param content The scene root to wrap (its node).
     * @param resizable Whether to add edge-resize cursors + drag.
     * @return The decorated scene root (a Parent).
     */
    public static Parent wrap(Stage stage, Node titleBar, Parent content, boolean resizable) {
        BorderPane windowPane = new BorderPane();
        windowPane.getStyleClass().add("fx-window");
        windowPane.setTop(titleBar);
        windowPane.setCenter(content);

        if (!resizable) {
            return windowPane;
        }

        StackPane root = new StackPane();
        // The overlay goes last, so it sits on top and gets first pick at the mouse.
        root.getChildren().addAll(windowPane, new ResizeOverlay(stage));
        return root;
    }

    /**
     * Compute new window bounds for a resize drag from a resize-zone drag
     * delta, clamped to the minimum width and height.
     * @param zone Resize zone.
     * @param startX Initial window X.
     * @param startY Initial window Y.
     * @param startW Initial window width.
     * @param startH Initial window height.
     * @param dx Drag delta X.
     * @param dy Drag delta Y.
     * @return double[4] of {x, y, width, height}.
     */
    public static double[] resizeBounds(ResizeZone zone, double startX, double startY,
                                        double startW, double startH, double dx, double dy) {
        double x = startX;
        double y = startY;
        double w = startW;
        double h = startH;

        if (isEast(zone)) {
            // Each axis is clamped on its own. An east drag of -500 on a 400 px window yields 200,
            // not -100.
            w = Math.max(MIN_WIDTH, startW + dx);
        }
        if (isWest(zone)) {
            w = Math.max(MIN_WIDTH, startW - dx);
            // The west edge moves while the east edge stays put: a 400 px start dragged +100 gives
            // w=300 and x+=100. Once clamped at 200, x stops at startX+200 no matter how far the
            // drag goes.
            x = startX + (startW - w);
        }
        if (isSouth(zone)) {
            h = Math.max(MIN_HEIGHT, startH + dy);
        }
        if (isNorth(zone)) {
            h = Math.max(MIN_HEIGHT, startH - dy);
            // Likewise for the top edge, so the bottom edge stays fixed. The minimum height is
            // 120.
            y = startY + (startH - h);
        }

        return new double[] {x, y, w, h};
    }

    private static boolean isNorth(ResizeZone z) {
        return z == ResizeZone.N || z == ResizeZone.NE || z == ResizeZone.NW;
    }

    private static boolean isSouth(ResizeZone z) {
        return z == ResizeZone.S || z == ResizeZone.SE || z == ResizeZone.SW;
    }

    private static boolean isEast(ResizeZone z) {
        return z == ResizeZone.E || z == ResizeZone.NE || z == ResizeZone.SE;
    }

    private static boolean isWest(ResizeZone z) {
        return z == ResizeZone.W || z == ResizeZone.NW || z == ResizeZone.SW;
    }

    private static Cursor cursorFor(ResizeZone z) {
        switch (z) {
            case N: return Cursor.N_RESIZE;
            case S: return Cursor.S_RESIZE;
            case E: return Cursor.E_RESIZE;
            case W: return Cursor.W_RESIZE;
            case NE: return Cursor.NE_RESIZE;
            case NW: return Cursor.NW_RESIZE;
            case SE: return Cursor.SE_RESIZE;
            // SW is the only zone left after the seven cases above.
            default: return Cursor.SW_RESIZE;
        }
    }

    /**
     * The invisible resize handles, stacked above the content. Each handle is a
     * Region hugging one edge or corner and carries that zone's resize cursor.
     */
    private static final class ResizeOverlay extends Pane {
        private static final Object ZONE_KEY = new Object();

        /** Stage being resized. */
        private final Stage stage;
        private double startScreenX;
        private double startScreenY;
        private double startX;
        private double startY;
        private double startW;
        private double startH;

        /**
         * Constructor.
         * @param stage Window stage.
         */
        ResizeOverlay(Stage stage) {
            this.stage = stage;
            // The overlay itself ignores clicks across its area, so they pass to the content. Only
            // the handles below pick input.
            this.setPickOnBounds(false);
            for (ResizeZone zone : ResizeZone.values()) {
                this.getChildren().add(makeHandle(zone));
            }
        }

        private Region makeHandle(ResizeZone zone) {
            Region handle = new Region();
            // Handles are empty Regions with no fill, so they must pick on their bounds to receive
            // the mouse at all.
            handle.setPickOnBounds(true);
            handle.setCursor(cursorFor(zone));
            // Tags each handle with its zone so layoutChildren can place it without depending on
            // child order.
            handle.getProperties().put(ZONE_KEY, zone);
            handle.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onPressed);
            handle.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> onDragged(e, zone));
            return handle;
        }

        private void onPressed(MouseEvent e) {
            // No resize starts while maximized. The start state is captured once per press, and
            // each drag is measured from it, not from the previous event.
            if (e.getButton() != MouseButton.PRIMARY || this.stage.isMaximized()) {
                return;
            }
            this.startScreenX = e.getScreenX();
            this.startScreenY = e.getScreenY();
            this.startX = this.stage.getX();
            this.startY = this.stage.getY();
            this.startW = this.stage.getWidth();
            this.startH = this.stage.getHeight();
            // Consumed so the press doesn't also reach nodes beneath, such as the title bar's drag
            // handler.
            e.consume();
        }

        private void onDragged(MouseEvent e, ResizeZone zone) {
            // Mirrors onPressed: with no valid start captured, the drag is ignored.
            if (e.getButton() != MouseButton.PRIMARY || this.stage.isMaximized()) {
                return;
            }
            double dx = e.getScreenX() - this.startScreenX;
            double dy = e.getScreenY() - this.startScreenY;
            double[] b = resizeBounds(zone, this.startX, this.startY, this.startW, this.startH, dx, dy);
            // Position is written only when it changed, so east or south resizes don't rewrite X/Y
            // on every drag event.
            if (b[0] != this.stage.getX()) {
                this.stage.setX(b[0]);
            }
            if (b[1] != this.stage.getY()) {
                this.stage.setY(b[1]);
            }
            this.stage.setWidth(b[2]);
            this.stage.setHeight(b[3]);
            e.consume();
        }

        @Override
        protected void layoutChildren() {
            double w = getWidth();
            double h = getHeight();
            double c = CORNER;
            // Edges fill the span between the corners: on an 800 px wide window N/S are 776 px,
            // starting at x=12. They shrink to zero, never negative, when the window is under 24
            // px.
            double edgeW = Math.max(0.0, w - 2.0 * c);
            double edgeH = Math.max(0.0, h - 2.0 * c);

            for (Node node : this.getChildren()) {
                ResizeZone zone = (ResizeZone) node.getProperties().get(ZONE_KEY);
                switch (zone) {
                    case N -> node.resizeRelocate(c, 0, edgeW, EDGE);
                    case S -> node.resizeRelocate(c, h - EDGE, edgeW, EDGE);
                    case E -> node.resizeRelocate(w - EDGE, c, EDGE, edgeH);
                    case W -> node.resizeRelocate(0, c, EDGE, edgeH);
                    case NE -> node.resizeRelocate(w - c, 0, c, c);
                    case NW -> node.resizeRelocate(0, 0, c, c);
                    case SE -> node.resizeRelocate(w - c, h - c, c, c);
                    case SW -> node.resizeRelocate(0, h - c, c, c);
                    default -> {
                    }
                }
            }
        }
    }
}
