/*
 * List cell that shows a tree node as an indented name with lock and visibility toggle buttons,
 * and writes the user's changes back to the node. The constructor builds one AnchorPane holding a
 * text field and a button box and styles the icons once; updateItem then fills that pane for each
 * item. The name field stays read-only until it is double-clicked and commits its text when it
 * loses focus. The lock toggle sets the node's move, rotate and resize flags together, and the
 * visibility toggle sets its visible flag.
 */
package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.beans.InvalidationListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class GNodeListCell2 extends ListCell<GNode<Path>> {
    /**
     * One shared color applied to all four icons in the constructor.
     */
    private static final Color      ICON_COLOR = Color.web("#dbdbdb");
    final                TextField  nameField  = new TextField();
    final                FontIcon   visible    = new FontIcon(MaterialDesign.MDI_EYE);
    final                FontIcon   notVisible = new FontIcon(MaterialDesign.MDI_EYE_OFF);
    /**
     * Each toggle button starts with one icon and swaps between its pair of icons as its selection
     * changes.
     */
    final                ToggleButton visibility = new ToggleButton("", visible);
    final                FontIcon   lock        = new FontIcon(MaterialDesign.MDI_LOCK);
    final                FontIcon   lockOpen    = new FontIcon(MaterialDesign.MDI_LOCK_OPEN_OUTLINE);
    final                ToggleButton locked     = new ToggleButton("", lock);
    final                HBox       buttonBox   = new HBox(5, locked, visibility);
    /**
     * This single graphic is reused for every item the cell shows; only the texts, icons and
     * listeners change.
     */
    final                AnchorPane pane        = new AnchorPane(nameField, buttonBox);
    /**
     * These fields hold the listener currently attached to each control, so the next update can
     * remove it.
     */
    private              InvalidationListener nameListener;
    private              InvalidationListener lockListener;
    private              InvalidationListener visibilityListener;


    public GNodeListCell2() {
        nameField.getStyleClass().add("element-field");
        nameField.setEditable(false);
        nameField.setPrefWidth(150);

        visible.setIconColor(ICON_COLOR);
        notVisible.setIconColor(ICON_COLOR);
        lock.setIconColor(ICON_COLOR);
        lockOpen.setIconColor(ICON_COLOR);

        visible.setIconSize(12);
        notVisible.setIconSize(12);
        lock.setIconSize(12);
        lockOpen.setIconSize(12);


        // The name is pinned to the left edge and the buttons to the right edge, so the pane's
        // width separates them.
        AnchorPane.setLeftAnchor(nameField, 0.0);
        AnchorPane.setRightAnchor(buttonBox, 0.0);
    }


    /**
     * On every update, the previous listeners on the shared controls are replaced by new ones, and
     * each one first checks that the node is still the current item.
     */
    @Override public void updateItem(final GNode<Path> GNODE, final boolean EMPTY) {
        super.updateItem(GNODE, EMPTY);
        if (GNODE != null && !EMPTY) {
            StringBuilder name = new StringBuilder();
            int depth = GNODE.getDepth();
            // Adds two spaces per depth level, so depth 2 gives four spaces. The indent is kept so
            // it can be stripped again when the node is renamed.
            for (int i = 0; i < depth; i++) { name.append("  "); }
            final String indent = name.toString();
            name.append(GNODE.getName());
            nameField.setText(name.toString());

            // setOnMouseClicked replaces any earlier handler, so each cell has one handler, and
            // only a click count of exactly two unlocks editing.
            nameField.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    if (!nameField.isEditable()) { nameField.setEditable(true); }
                }
            });

            // Each listener acts only for the node currently shown, as an emptied cell keeps the last ones.
            if (nameListener != null) { nameField.focusedProperty().removeListener(nameListener); }
            nameListener = o -> {
                if (getItem() != GNODE) { return; }
                // Commits on focus loss. The indent is removed if it is still present; otherwise
                // the edited text is used whole. The field then goes back to read-only.
                if (!nameField.isFocused()) {
                    String text = nameField.getText();
                    GNODE.setName(text.startsWith(indent) ? text.substring(indent.length()) : text, true);
                    nameField.setEditable(false);
                }
            };
            nameField.focusedProperty().addListener(nameListener);
            // Shows the open lock if any of move, rotate or resize is allowed. For example,
            // movable false with rotatable true shows the open icon.
            locked.setGraphic(GNODE.isMovable() || GNODE.isRotatable() || GNODE.isResizable() ? lockOpen : lock);
            locked.getStyleClass().setAll("list-view-button");

            // The old listener is removed, and the new one is added only after setSelected, so
            // syncing the button to the node writes nothing back.
            if (lockListener != null) { locked.selectedProperty().removeListener(lockListener); }
            locked.setSelected(!GNODE.isMovable() && !GNODE.isRotatable() && !GNODE.isResizable());
            lockListener = o -> {
                if (getItem() != GNODE) { return; }
                // Selection sets all three permissions at once, so a node with mixed permissions
                // becomes fully locked or fully unlocked.
                if (locked.isSelected()) {
                    locked.setGraphic(lock);
                    GNODE.setMovable(false);
                    GNODE.setRotatable(false);
                    GNODE.setResizable(false);
                } else {
                    locked.setGraphic(lockOpen);
                    GNODE.setMovable(true);
                    GNODE.setRotatable(true);
                    GNODE.setResizable(true);
                }
            };
            locked.selectedProperty().addListener(lockListener);

            // The graphic is chosen before the listener exists, so it matches the node even when
            // the later setSelected leaves the state unchanged and fires nothing.
            visibility.setGraphic(GNODE.isVisible() ? visible : notVisible);
            visibility.getStyleClass().setAll("list-view-button");

            if (visibilityListener != null) { visibility.selectedProperty().removeListener(visibilityListener); }
            visibilityListener = o -> {
                if (getItem() != GNODE) { return; }
                if (visibility.isSelected()) {
                    visibility.setGraphic(visible);
                    GNODE.setVisible(true);
                } else {
                    visibility.setGraphic(notVisible);
                    GNODE.setVisible(false);
                }
            };
            visibility.selectedProperty().addListener(visibilityListener);

            locked.setBackground(null);

            // Setting the visibility selection after its listener is added fires it when the state
            // changes, which writes the value back to the node.
            visibility.setSelected(GNODE.isVisible());
            visibility.setBackground(null);

            // Text is cleared so that only the pane is shown.
            setText(null);
            setGraphic(pane);
        } else {
            // An empty or null item shows nothing, and the built controls stay in place for reuse.
            setText(null);
            setGraphic(null);
        }
    }
}
