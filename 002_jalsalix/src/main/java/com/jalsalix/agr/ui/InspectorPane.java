package com.jalsalix.agr.ui;

import com.aussom.types.AussomType;
import com.jalsalix.agr.session.InspectorModel;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The data inspector pane.
 *
 * Two stacked sections:
 * - Scope tree: the model's variables, with children built lazily on expansion
 * - Class list: the model's classes, filterable by name and optionally
 *   including stdlib classes
 */
public final class InspectorPane extends SplitPane {

    private final TreeView<InspectorModel.Entry> tree = new TreeView<>();

    private final ListView<InspectorModel.ClassRow> classList = new ListView<>();
    private final TextField filter = new TextField();
    private final CheckBox showStdlib = new CheckBox("Show stdlib classes");

    /** Resets the Engine through the registered action */
    private final Button resetEngine = new Button("Reset Engine");
    private Runnable onResetEngine;

    private InspectorModel model = new InspectorModel(null, null);

    /** Separator for the expansion-restore path keys */
    private static final String SEP = "\u0000";

    public InspectorPane() {
        setOrientation(Orientation.VERTICAL);
        buildTree();
        getItems().addAll(buildScopeSection(), buildClassSection());
        setDividerPositions(0.6);
        refresh();
    }

    public void setModel(InspectorModel m) {
        this.model = m;
        tree.setRoot(null);
        refresh();
    }

    /**
     * Registers the action that resets the Engine. Passing null disables the
     * button.
     * @param action Callback run when the operator confirms a reset
     */
    public void setOnResetEngine(Runnable action) {
        this.onResetEngine = action;
        resetEngine.setDisable(action == null);
    }

    private Region buildScopeSection() {
        this.resetEngine.setTooltip(new Tooltip("Throw away the current Engine and start a new one. Clears every variable and class, restarts the FXGL window, and empties the graphics pane. Your code, transcript, history and Scratchpad are kept."));
        this.resetEngine.setDisable(true);
        this.resetEngine.setOnAction(e -> resetEngine());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar = new HBox(6, new Label("Scope"), spacer, resetEngine);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("agr-inspector-bar");

        VBox box = new VBox(tree, bar);
        VBox.setVgrow(tree, Priority.ALWAYS);
        return box;
    }

    /**
     * Confirms, then runs the registered reset action.
     */
    private void resetEngine() {
        if (this.onResetEngine == null) return;
        boolean ok = confirm("Reset Engine",
                "This throws away the current Engine and starts a new one. " +
                "Every variable, class and include you have loaded is lost, " +
                "the FXGL window restarts, and the graphics pane is emptied.\n\n" +
                "Your code window, transcript, history and Scratchpad are " +
                "kept. This cannot be undone.");
        if (ok) this.onResetEngine.run();
    }

    /** Tree root for tests; null when the model has no scope */
    TreeItem<InspectorModel.Entry> getTreeRootForTest() {
        return this.tree.getRoot();
    }

    private void buildTree() {
        tree.getStyleClass().add("agr-inspector-tree");
        tree.setShowRoot(false);
        tree.setContextMenu(buildTreeMenu());
        tree.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(InspectorModel.Entry item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String s = item.getText();
                    if (item.getSlot() == InspectorModel.Slot.CYCLE) {
                        s += "  (cycle)";
                    }
                    setText(s);
                }
            }
        });
        VBox.setVgrow(tree, Priority.ALWAYS);
    }

    /**
     * Right-click menu for the tree. The label and disable state track the
     * selection when the menu opens.
     */
    private ContextMenu buildTreeMenu() {
        MenuItem del = new MenuItem("Delete");
        del.setOnAction(e -> deleteSelectedValue());

        ContextMenu menu = new ContextMenu(del);
        menu.setOnShowing(e -> {
            InspectorModel.Entry sel = selectedEntry();
            if (sel == null || !sel.isDeletable()) {
                del.setDisable(true);
                del.setText("Delete");
            } else {
                del.setDisable(false);
                del.setText(deleteLabel(sel));
            }
        });
        return menu;
    }

    /** Names the delete action for what it actually removes */
    private static String deleteLabel(InspectorModel.Entry e) {
        if (e.getSlot() == InspectorModel.Slot.MEMBER) return "Set member to null";
        if (e.getSlot() == InspectorModel.Slot.LIST_ITEM) return "Remove item " + e.getLabel();
        if (e.getSlot() == InspectorModel.Slot.MAP_ENTRY) return "Remove key '" + e.getLabel() + "'";
        return "Delete '" + e.getLabel() + "'";
    }

    private InspectorModel.Entry selectedEntry() {
        TreeItem<InspectorModel.Entry> sel = tree.getSelectionModel().getSelectedItem();
        return sel == null ? null : sel.getValue();
    }

    private void deleteSelectedValue() {
        InspectorModel.Entry sel = selectedEntry();
        if (sel == null || !sel.isDeletable()) return;
        if (this.model.delete(sel)) this.refresh();
    }

    /**
     * A tree node that builds its children on first access. Keeps the path of
     * values from the root so the model can detect cycles, and answers
     * isLeaf() from the model without building the children.
     */
    private final class ScopeItem extends TreeItem<InspectorModel.Entry> {
        private final List<AussomType> path;
        private boolean loaded = false;

        private ScopeItem(InspectorModel.Entry e, List<AussomType> parentPath) {
            super(e);
            this.path = new ArrayList<>(parentPath);
            if (e.getValue() != null) this.path.add(e.getValue());
        }

        @Override
        public ObservableList<TreeItem<InspectorModel.Entry>> getChildren() {
            if (this.loaded) return super.getChildren();
            this.loaded = true;

            List<TreeItem<InspectorModel.Entry>> kids = new ArrayList<>();
            InspectorModel.Entry e = getValue();
            if (e != null && e.getSlot() != InspectorModel.Slot.CYCLE) {
                for (InspectorModel.Entry c : model.childrenOf(e.getValue(), this.path)) {
                    kids.add(new ScopeItem(c, this.path));
                }
            }
            super.getChildren().setAll(kids);
            return super.getChildren();
        }

        @Override
        public boolean isLeaf() {
            InspectorModel.Entry e = getValue();
            if (e == null || e.getSlot() == InspectorModel.Slot.CYCLE) return true;
            return !InspectorModel.hasChildren(e.getValue());
        }
    }

    private Region buildClassSection() {
        filter.setPromptText("Filter classes");
        filter.textProperty().addListener((o, a, b) -> refreshClasses());
        HBox.setHgrow(filter, Priority.ALWAYS);
        showStdlib.setSelected(false);
        showStdlib.selectedProperty().addListener((o, a, b) -> refreshClasses());

        HBox bar = new HBox(6, filter, showStdlib);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("agr-inspector-bar");

        classList.getStyleClass().add("agr-inspector-classes");
        classList.setContextMenu(buildClassMenu());
        classList.setCellFactory(lv -> new ListCell<>() {
            private final Label name = new Label();
            private final Label detail = new Label();
            private final Region spacer = new Region();
            private final HBox box = new HBox(8, name, spacer, detail);
            {
                HBox.setHgrow(spacer, Priority.ALWAYS);
                box.setAlignment(Pos.CENTER_LEFT);
                detail.getStyleClass().add("agr-inspector-dim");
            }
            @Override
            protected void updateItem(InspectorModel.ClassRow item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    name.setText(item.getName());
                    String d = item.getFile();
                    if (item.isStatic()) d = "static  " + d;
                    detail.setText(d);
                    setGraphic(box);
                    setText(null);
                }
            }
        });
        VBox.setVgrow(classList, Priority.ALWAYS);

        VBox box = new VBox(bar, classList);
        VBox.setVgrow(classList, Priority.ALWAYS);
        return box;
    }

    /**
     * Right-click menu for the class list. The label and disable state track
     * the selection when the menu opens.
     */
    private ContextMenu buildClassMenu() {
        MenuItem del = new MenuItem("Delete");
        del.setOnAction(e -> deleteSelectedClass());

        ContextMenu menu = new ContextMenu(del);
        menu.setOnShowing(e -> {
            InspectorModel.ClassRow sel = classList.getSelectionModel().getSelectedItem();
            if (sel == null || !sel.isDeletable()) {
                del.setDisable(true);
                del.setText("Delete");
            } else {
                del.setDisable(false);
                del.setText("Delete '" + sel.getName() + "'");
            }
        });
        return menu;
    }

    private void deleteSelectedClass() {
        InspectorModel.ClassRow sel = classList.getSelectionModel().getSelectedItem();
        if (sel == null || !sel.isDeletable()) return;

        InspectorModel.DeleteClassPlan plan = this.model.planDelete(sel.getName());
        if (plan.isEmpty()) return;

        if (confirm("Delete Class", describe(plan))) {
            this.model.applyDelete(plan);
            this.refreshClasses();
        }
    }

    /** Builds the confirmation message for a delete plan */
    private static String describe(InspectorModel.DeleteClassPlan plan) {
        StringBuilder sb = new StringBuilder();
        List<String> removed = plan.getRemoved();

        if (removed.size() == 1) {
            sb.append("Delete class ").append(removed.get(0)).append("?");
        } else {
            sb.append("Delete ").append(removed.size())
              .append(" classes defined in the same file?")
              .append("\n  ").append(String.join(", ", removed));
        }

        if (!plan.getFile().isBlank()) {
            sb.append("\n\nFile: ").append(plan.getFile());
        }

        if (!plan.getKeptStatic().isEmpty()) {
            sb.append("\n\nKept (static classes are not removed): ")
              .append(String.join(", ", plan.getKeptStatic()))
              .append("\nThe include stays loaded because of them.");
        } else if (plan.getIncludeEntry() != null) {
            sb.append("\n\nThe include is cleared, so including this file")
              .append(" again will load the edited definitions.");
        }

        sb.append("\n\nObjects that already exist keep working; only new")
          .append(" instances fail until the file is included again.");
        return sb.toString();
    }

    /** Asks the operator to confirm, owned by this pane's window when it has one */
    private boolean confirm(String title, String message) {
        Window owner = getScene() == null ? null : getScene().getWindow();
        return com.jalsalix.agr.ui.AgrConfirm.ask(owner, getScene(), title, message);
    }

    /** Re-reads both sections from the model */
    public void refresh() {
        refreshTree();
        refreshClasses();
    }

    private void refreshTree() {
        // Remember the expanded paths so the rebuilt tree opens the same nodes.
        java.util.Set<String> expanded = new java.util.HashSet<>();
        TreeItem<InspectorModel.Entry> oldRoot = this.tree.getRoot();
        if (oldRoot != null) collectExpanded(oldRoot, "", expanded);

        if (!this.model.hasScope()) {
            this.tree.setRoot(null);
            return;
        }
        TreeItem<InspectorModel.Entry> root = new TreeItem<>(null);
        root.setExpanded(true);
        List<AussomType> noPath = new ArrayList<>();
        for (InspectorModel.Entry e : this.model.roots()) {
            root.getChildren().add(new ScopeItem(e, noPath));
        }
        this.tree.setRoot(root);
        restoreExpanded(root, "", expanded);
    }

    /** Records every expanded child path from an expanded node down, for restore after a rebuild */
    private void collectExpanded(TreeItem<InspectorModel.Entry> node, String prefix,
            java.util.Set<String> out) {
        if (!node.isExpanded()) return;
        for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
            InspectorModel.Entry e = ch.getValue();
            if (e == null) continue;
            String key = prefix + SEP + e.getLabel();
            if (ch.isExpanded()) {
                out.add(key);
                collectExpanded(ch, key, out);
            }
        }
    }

    /** Re-expands children whose path was open before the rebuild */
    private void restoreExpanded(TreeItem<InspectorModel.Entry> node, String prefix,
            java.util.Set<String> keys) {
        for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
            InspectorModel.Entry e = ch.getValue();
            if (e == null) continue;
            String key = prefix + SEP + e.getLabel();
            if (keys.contains(key)) {
                ch.setExpanded(true);
                restoreExpanded(ch, key, keys);
            }
        }
    }

    private void refreshClasses() {
        InspectorModel.ClassRow sel = this.classList.getSelectionModel().getSelectedItem();
        String selName = sel == null ? null : sel.getName();

        List<InspectorModel.ClassRow> rows = this.model.classes(showStdlib.isSelected(), filter.getText());
        this.classList.getItems().setAll(rows);

        // Keep the selection on the same class across a rebuild if it is still present.
        if (selName != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getName().equals(selName)) {
                    this.classList.getSelectionModel().select(i);
                    break;
                }
            }
        }
    }
}
