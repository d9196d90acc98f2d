/*
 * Builds a horizontal title bar for a stage: a title label, a spacer that stretches, and a row of
 * icon buttons that minimize, toggle maximize or run a close action given by the caller. wireDrag
 * lets the user move the stage by dragging and toggle maximize by double-clicking, and it can be
 * applied to any node. Listeners on the stage's maximized and focused properties swap the maximize
 * glyph and switch an inactive pseudo-class. The maximize button's icon is kept in a field so the
 * maximized listener can reach it.
 */
package com.jalsalix.aussom.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.List;

import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * The fx module's custom title bar: title label, a glyph-icon button row and
 * stage drag / double-click-maximize wiring. The close action is supplied by
 * the caller.
 */
public final class FxTitleBar extends HBox {

    /**
     * Switched on while the stage lacks focus, so stylesheets can restyle the bar.
     */
    private static final PseudoClass INACTIVE = PseudoClass.getPseudoClass("inactive");

    private static final int GLYPH_SIZE = 13;

    private final Stage stage;
    /**
     * Stays null when the button list has no MAXIMIZE entry, and updateMaxIcon then does nothing;
     * if MAXIMIZE is listed twice, the last icon built is kept.
     */
    private FontAwesomeIconView maxIcon;

    /**
     * Constructor.
     * @param stage Owning stage (drag / minimize / maximize target).
     * @param title Title text.
     * @param buttons Button set (already resolved + ordered).
     * @param closeAction Action to run on the close button.
     */
    public FxTitleBar(Stage stage, String title, List<FxTitleBarButton> buttons, Runnable closeAction) {
        this.stage = stage;
        this.getStyleClass().add("fx-titlebar");
        this.setAlignment(Pos.CENTER_LEFT);

        // A null title gives an empty label.
        String titleText = (title != null) ? title : "";
        Label titleLabel = new Label(titleText);
        titleLabel.getStyleClass().add("fx-titlebar-title");

        Region spacer = new Region();
        // The spacer takes all the spare width, which pushes buttonBox to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("fx-titlebar-buttons");
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        for (FxTitleBarButton b : buttons) {
            buttonBox.getChildren().add(buildButton(b, closeAction));
        }

        this.getChildren().addAll(titleLabel, spacer, buttonBox);

        wireDrag(stage, this);

        // Fires only on changes, so until the first change the icon keeps the glyph it was built
        // with.
        stage.maximizedProperty().addListener((o, was, is) -> updateMaxIcon());
        stage.focusedProperty().addListener((o, was, has) ->
                this.pseudoClassStateChanged(INACTIVE, !has));
    }

    /**
     * Wire drag-to-move + double-click-to-maximize on a node.
     * @param stage Stage to move / maximize.
     * @param node Drag surface.
     */
    public static void wireDrag(Stage stage, Node node) {
        // Holds the cursor's offset from the stage's top-left corner, recorded on press, in an
        // array so the lambdas can write to it.
        final double[] offset = new double[2];
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // For example, a press at screen x 500 on a stage at x 400 stores 100, so that
                // point stays under the cursor while dragging.
                offset[0] = e.getScreenX() - stage.getX();
                offset[1] = e.getScreenY() - stage.getY();
            }
        });
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            // A drag on a maximized window restores it first, then clamps the offsets to half of
            // the width read after restoring and to 18 px down. For example, an offset of 1500
            // with a restored width of 800 becomes 400.
            if (stage.isMaximized()) {
                stage.setMaximized(false);
                offset[0] = Math.min(offset[0], stage.getWidth() / 2.0);
                offset[1] = Math.min(offset[1], 18.0);
            }
            stage.setX(e.getScreenX() - offset[0]);
            stage.setY(e.getScreenY() - offset[1]);
        });
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                stage.setMaximized(!stage.isMaximized());
            }
        });
    }

    private Button buildButton(FxTitleBarButton type, Runnable closeAction) {
        FontAwesomeIconView icon = new FontAwesomeIconView(type.glyph());
        icon.setGlyphSize(GLYPH_SIZE);
        icon.getStyleClass().add("fx-titlebar-icon");

        Button b = new Button();
        b.setGraphic(icon);
        b.setFocusTraversable(false);
        b.getStyleClass().add("fx-titlebar-button");
        // Gives each button an id such as fx-titlebar-close for CSS.
        b.setId("fx-titlebar-" + type.name().toLowerCase());
        b.setTooltip(new Tooltip(tipFor(type)));
        // Consuming clicks keeps a double-click on a button from reaching the bar's handler and
        // toggling maximize.
        b.addEventHandler(MouseEvent.MOUSE_CLICKED, Event::consume);

        if (type == FxTitleBarButton.MINIMIZE) {
            b.setOnAction(e -> stage.setIconified(true));
        } else if (type == FxTitleBarButton.MAXIMIZE) {
            this.maxIcon = icon;
            b.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        } else if (type == FxTitleBarButton.CLOSE) {
            b.getStyleClass().add("fx-titlebar-close");
            b.setOnAction(e -> closeAction.run());
        }

        return b;
    }

    private String tipFor(FxTitleBarButton type) {
        if (type == FxTitleBarButton.MINIMIZE) {
            return "Minimize";
        }
        if (type == FxTitleBarButton.MAXIMIZE) {
            return "Maximize";
        }
        // Any type other than MINIMIZE or MAXIMIZE falls through to this tip.
        return "Close";
    }

    private void updateMaxIcon() {
        if (this.maxIcon == null) {
            return;
        }
        // SQUARE_ALT shows while the window is restored and CLONE while it is maximized.
        FontAwesomeIcon glyph = FontAwesomeIcon.SQUARE_ALT;
        if (this.stage.isMaximized()) {
            glyph = FontAwesomeIcon.CLONE;
        }
        this.maxIcon.setIcon(glyph);
    }
}
