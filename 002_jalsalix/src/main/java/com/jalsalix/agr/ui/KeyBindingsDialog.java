/*
 * A modal JavaFX window that edits a KeyBindings object in place and saves it when the window is
 * hidden. show builds the layout, renders one row per editable action grouped by category, and
 * then blocks until the window closes. To re-bind an action, a scene-level key filter is installed
 * while that action is recording; the next non-modifier key becomes a chord, which is checked
 * against text-context rules and existing bindings before it is written. Preset, import and reset
 * cancel any recording and rebuild every row, while single-binding edits only refresh the label
 * text.
 */
package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.keys.KeyContext;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The key-bindings manager: a modal window with a custom title bar (close button only),
 * built by {@link AgrWindowDecorations}. Lists every editable {@link AgrAction} with its
 * current binding, lets the user re-bind any of them by recording a keystroke, clear a
 * binding, load a preset, import / export a YAML file, or reset to defaults.
 */
public final class KeyBindingsDialog {

  /** Keys that may be bound without a modifier even in contexts where text is typed. */
  private static final Set<KeyCode> BARE_OK = Set.of(
      KeyCode.HOME, KeyCode.END, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.UP, KeyCode.DOWN,
      KeyCode.PAGE_UP, KeyCode.PAGE_DOWN, KeyCode.BACK_SPACE, KeyCode.DELETE,
      KeyCode.TAB, KeyCode.ENTER, KeyCode.ESCAPE, KeyCode.INSERT,
      KeyCode.F1, KeyCode.F2, KeyCode.F3, KeyCode.F4, KeyCode.F5, KeyCode.F6,
      KeyCode.F7, KeyCode.F8, KeyCode.F9, KeyCode.F10, KeyCode.F11, KeyCode.F12);

  private final Stage owner;
  private final Scene parentScene;
  private final KeyBindings keys;

  private final Stage stage = new Stage();
  private final VBox table = new VBox();
  private final Map<AgrAction, Label> bindingLabels = new EnumMap<>(AgrAction.class);

  /**
   * The action waiting for a keystroke, or null when idle; the record filter is installed on the
   * scene exactly while this is non-null.
   */
  private AgrAction recording;
  /**
   * Held in a field so removeEventFilter receives the same instance that was added; a fresh method
   * reference would be a different object and would not be removed.
   */
  private final EventHandler<KeyEvent> recordFilter = this::onRecordKey;

  public KeyBindingsDialog(Stage owner, Scene parentScene, KeyBindings keys) {
    this.owner = owner;
    this.parentScene = parentScene;
    this.keys = keys;
  }

  /** Build and show the manager window (blocks until it is closed). */
  public void show() {
    Label title = new Label("Key Bindings");
    title.getStyleClass().add("keybindings-title");

    // The table scroll pane must stay at index 2, because the next line looks it up by position to
    // let it take the spare height.
    VBox content = new VBox(14, title, buildPresetBar(), buildTableScroll(), buildFileBar(), buildCloseBar());
    content.getStyleClass().add("keybindings-dialog");
    content.setPadding(new Insets(20));
    VBox.setVgrow(content.getChildren().get(2), Priority.ALWAYS);

    // Filling the table before the window is shown means the first frame already lists every
    // binding.
    renderRows();

    stage.initOwner(owner);
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle("Key Bindings");
    Parent root = AgrWindowDecorations.decorate(stage, "Key Bindings", content, true,
        java.util.List.of(FxTitleBarButton.CLOSE), stage::close);
    Scene s = new Scene(root, 640, 620);
    s.getStylesheets().setAll(parentScene.getStylesheets());   // inherit the theme
    stage.setScene(s);
    // The hidden handler runs however the window closes (the Close button or the title-bar close),
    // so every path goes through persist.
    stage.setOnHidden(e -> persist());
    stage.showAndWait();
  }

  private HBox buildPresetBar() {
    Label label = new Label("Preset:");
    label.getStyleClass().add("keybindings-section");
    HBox bar = new HBox(8, label,
        presetButton("AGR", "agr"),
        presetButton("VS Code", "vscode"),
        presetButton("IntelliJ", "intellij"),
        presetButton("Emacs", "emacs"),
        presetButton("Vim", "vim"));
    bar.setAlignment(Pos.CENTER_LEFT);
    return bar;
  }

  private Button presetButton(String text, String preset) {
    Button b = new Button(text);
    b.setOnAction(e -> {
      if (confirmOverwrite("Load the " + text + " preset? This replaces your current bindings.")) {
        // Recording is stopped first; otherwise the next keystroke would overwrite a binding the
        // preset has just loaded.
        cancelRecording();
        keys.loadPreset(preset);
        renderRows();
      }
    });
    return b;
  }

  private ScrollPane buildTableScroll() {
    table.getStyleClass().add("keybindings-table");
    table.setSpacing(2);
    ScrollPane sp = new ScrollPane(table);
    sp.setFitToWidth(true);
    sp.getStyleClass().add("keybindings-scroll");
    return sp;
  }

  private HBox buildFileBar() {
    Button importBtn = new Button("Import...");
    importBtn.setOnAction(e -> doImport());
    Button exportBtn = new Button("Export...");
    exportBtn.setOnAction(e -> doExport());
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    Button reset = new Button("Reset to Defaults");
    reset.setOnAction(e -> {
      if (confirmOverwrite("Reset all bindings to the defaults? This replaces your current bindings.")) {
        cancelRecording();
        keys.reset();
        renderRows();
      }
    });
    HBox bar = new HBox(8, importBtn, exportBtn, spacer, reset);
    bar.setAlignment(Pos.CENTER_LEFT);
    return bar;
  }

  private HBox buildCloseBar() {
    Button close = new Button("Close");
    close.getStyleClass().add("agr-run");
    close.setOnAction(e -> stage.close());
    HBox bar = new HBox(close);
    bar.setAlignment(Pos.CENTER_RIGHT);
    return bar;
  }

  /** (Re)draw the binding rows, grouped by category. */
  private void renderRows() {
    // Clearing the map together with the rows keeps it pointing only at labels that are on screen.
    table.getChildren().clear();
    bindingLabels.clear();
    // Starting from null makes the first editable action always emit a header.
    String category = null;
    for (AgrAction a : AgrAction.values()) {
      if (!a.isEditable()) continue;
      // A header is added whenever the category differs from the previous editable action, so enum
      // order A, A, B, A would yield the headers A, B, A.
      if (!a.category().equals(category)) {
        category = a.category();
        Label header = new Label(category);
        header.getStyleClass().add("keybindings-category");
        table.getChildren().add(header);
      }
      table.getChildren().add(buildRow(a));
    }
  }

  private HBox buildRow(AgrAction action) {
    Label name = new Label(action.label());
    name.getStyleClass().add("keybindings-action");
    name.setPrefWidth(220);
    Label binding = new Label(displayOf(action));
    binding.getStyleClass().add("keybindings-binding");
    binding.setPrefWidth(180);
    // Registered so that refreshLabels and the recording code can change this text without
    // rebuilding the row.
    bindingLabels.put(action, binding);
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    Button set = new Button("Set");
    set.setOnAction(e -> startRecording(action));
    Button clear = new Button("X");
    clear.setOnAction(e -> {
      cancelRecording();
      // A null combo unbinds the action, which then displays as "(unbound)".
      keys.setBinding(action, null);
      refreshLabels();
    });
    HBox row = new HBox(10, name, binding, spacer, set, clear);
    row.getStyleClass().add("keybindings-row");
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private String displayOf(AgrAction action) {
    KeyCombination c = keys.combo(action);
    return c == null ? "(unbound)" : c.getDisplayText();
  }

  private void refreshLabels() {
    for (Map.Entry<AgrAction, Label> e : bindingLabels.entrySet()) {
      e.getValue().setText(displayOf(e.getKey()));
    }
  }

  // ── Key recording ───────────────────────────────────────────────────────────

  private void startRecording(AgrAction action) {
    // Ending any earlier recording first means only one action records at a time and the filter is
    // never added twice.
    cancelRecording();
    recording = action;
    Label l = bindingLabels.get(action);
    // The label can be missing for an action that has no rendered row, so the null check lets
    // recording start without updating any text.
    if (l != null) l.setText("Press a key... (Esc to cancel)");
    // A filter on the scene sees key presses before the focused control does, so a key such as
    // Space is recorded instead of pressing a button.
    stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
  }

  private void cancelRecording() {
    if (recording == null) return;
    stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
    // The action is kept before the field is cleared so its label can be restored to the current
    // binding.
    AgrAction was = recording;
    recording = null;
    Label l = bindingLabels.get(was);
    if (l != null) l.setText(displayOf(was));
  }

  private void onRecordKey(KeyEvent e) {
    // Every key press is consumed while recording, modifier-only presses included, so none of them
    // reaches the dialog's controls.
    e.consume();
    if (recording == null) return;
    KeyCode code = e.getCode();
    // Pressing Ctrl alone returns here and leaves recording on, so a later Ctrl+K arrives as one
    // event with the modifier set.
    if (code.isModifierKey()) return;            // wait for the real key
    // Only a plain Esc cancels; Shift+Esc falls through and is recorded as a chord.
    if (code == KeyCode.ESCAPE && noModifiers(e)) { cancelRecording(); return; }

    List<KeyCombination.Modifier> mods = modifiersOf(e);
    AgrAction action = recording;
    boolean bare = mods.isEmpty();
    // In the editor, chat or text-font contexts a bare letter such as A is refused, while F5 or
    // Delete is accepted; in other contexts any bare key is allowed.
    if (bare && !BARE_OK.contains(code)
        && (action.context() == KeyContext.EDITOR || action.context() == KeyContext.CHAT
            || action.context() == KeyContext.TEXT_FONT)) {
      warn("Where text is typed, add a modifier such as Ctrl - a plain key would be typed as text.");
      cancelRecording();
      return;
    }

    KeyCodeCombination combo = new KeyCodeCombination(code, mods.toArray(new KeyCombination.Modifier[0]));
    // conflict returns the other action that already uses this chord, or null when there is none.
    AgrAction clash = keys.conflict(action, combo);
    if (clash != null) {
      if (!confirmOverwrite("\"" + combo.getDisplayText() + "\" is already bound to \""
          + clash.label() + "\". Move it to \"" + action.label() + "\"?")) {
        // Declining leaves both actions exactly as they were.
        cancelRecording();
        return;
      }
    }
    // The filter is removed by hand instead of via cancelRecording, which would reset the label to
    // the old binding just before refreshLabels shows the new one.
    stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
    recording = null;
    // The other action is unbound first, so the chord ends up on exactly one action.
    if (clash != null) keys.setBinding(clash, null);   // resolve the conflict (moves the chord)
    keys.setBinding(action, combo);
    refreshLabels();
  }

  private static boolean noModifiers(KeyEvent e) {
    // Shortcut is included so that a Shortcut-held Esc also counts as modified.
    return !e.isControlDown() && !e.isShiftDown() && !e.isAltDown()
        && !e.isMetaDown() && !e.isShortcutDown();
  }

  /**
   * Shortcut is not added separately. In JavaFX it reports as Control or Meta depending on the
   * platform, and that is already captured here; the clash check compares chords as the platform
   * shows them, so a recorded Ctrl+L clashes with a Shortcut+L binding.
   */
  private static List<KeyCombination.Modifier> modifiersOf(KeyEvent e) {
    List<KeyCombination.Modifier> mods = new ArrayList<>();
    // Modifiers are collected in the order Control, Shift, Alt, Meta.
    if (e.isControlDown()) mods.add(KeyCombination.CONTROL_DOWN);
    if (e.isShiftDown()) mods.add(KeyCombination.SHIFT_DOWN);
    if (e.isAltDown()) mods.add(KeyCombination.ALT_DOWN);
    if (e.isMetaDown()) mods.add(KeyCombination.META_DOWN);
    return mods;
  }

  // ── Import / export / persist ───────────────────────────────────────────────

  private void doImport() {
    // The confirmation comes before the file chooser, so dismissing the chooser afterwards still
    // leaves the bindings unchanged.
    if (!confirmOverwrite("Import bindings from a file? This replaces your current bindings.")) return;
    FileChooser fc = new FileChooser();
    fc.setTitle("Import Key Bindings");
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yaml", "*.yml"));
    File file = fc.showOpenDialog(stage);
    // showOpenDialog returns null when the chooser is dismissed.
    if (file == null) return;
    try {
      cancelRecording();
      keys.importFrom(file.toPath());
      renderRows();
    } catch (Exception ex) {
      // Any exception from the import is reported with its message, and the window stays open.
      warn("Could not import bindings: " + ex.getMessage());
    }
  }

  private void doExport() {
    FileChooser fc = new FileChooser();
    fc.setTitle("Export Key Bindings");
    fc.setInitialFileName("keybindings.yaml");
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yaml", "*.yml"));
    File file = fc.showSaveDialog(stage);
    // Export only reads the bindings, so any recording in progress is left running.
    if (file == null) return;
    try { keys.exportTo(file.toPath()); }
    catch (Exception ex) { warn("Could not export bindings: " + ex.getMessage()); }
  }

  /** Close / dismiss handling — persist whatever is in the table. */
  private void persist() {
    // Recording is ended first so the filter is removed and an unfinished chord is never saved.
    cancelRecording();
    try { keys.save(); } catch (Exception ignored) { /* best-effort persistence */ }
  }

  private boolean confirmOverwrite(String message) {
    Alert a = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
    a.initOwner(stage);
    // A null header drops the alert's default header area, so only the message is shown.
    a.setHeaderText(null);
    // Closing the alert without pressing a button gives an empty result, which counts as
    // declining, just like Cancel.
    return a.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
  }

  private void warn(String message) {
    Alert a = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
    a.initOwner(stage);
    a.setHeaderText(null);
    // Blocks until dismissed; in onRecordKey this means the warning is closed before recording is
    // cancelled.
    a.showAndWait();
  }
}
