package com.jalsalix.agr.keys;

import com.jalsalix.agr.store.AgrPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Holds the active key map, loads the active preset (user customizations persisted as the active
 * keybindings file), and notifies listeners when the map changes so menus and shortcuts can
 * refresh. Call {@link #init()} once before use.
 */
public final class KeyBindings {

   /** Default keybinding preset to load when no active file exists. */
   public static final String DEFAULT_PRESET = "intellij";

   private static final String PRESET_BASE = "/com/jalsalix/agr/ui/keybindings/";

   private final AgrPaths paths;
   private final List<Runnable> listeners = new ArrayList<>();

   private KeyMap active = KeyMap.defaults();

   /**
    * Create the key binding manager.
    * 
    * @param paths Application data paths.
    */
   public KeyBindings(AgrPaths paths) {
      this.paths = paths;
   }

   /**
    * Load the active key map from disk, or load and persist the default preset when none exists.
    */
   public void init() {
      final Path file = paths.keybindingsFile();
      // A file that fails to read or parse is treated as absent, so a corrupt file is replaced by
      // the default preset on the next save below.
      if (Files.isRegularFile(file)) {
         try (final Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            active = KeyMap.load(r);
            return;
         } catch (final Exception ignored) {
            // fall through to the preset
         }
      }
      // Only reached when no usable file exists; the preset is written back so later starts read
      // the file instead.
      active = loadPresetMap(DEFAULT_PRESET);
      try {
         save();
      } catch (final IOException ignored) {
         // in-memory default still works
      }
   }

   /**
    * @param action The action to look up.
    * @return The current key combination for the action, or null if unbound.
    */
   public KeyCombination combo(AgrAction action) {
      return active.get(action);
   }

   /**
    * @param action The action being checked.
    * @param event  The key event from JavaFX.
    * @return True when the current key combination matches the event.
    */
   public boolean matches(AgrAction action, KeyEvent event) {
      final KeyCombination c = active.get(action);
      return c != null && c.match(event);
   }

   /**
    * @return The currently active keybinding scheme name.
    */
   public String scheme() {
      return active.scheme();
   }

   /**
    * Get another editable action in the same keybinding context that already uses a combination.
    * 
    * @param action The action being edited.
    * @param combo  Proposed key combination.
    * @return The conflicting action, or null when no editable action uses the combination.
    */
   public AgrAction conflict(AgrAction action, KeyCombination combo) {
      if (combo == null) {
         return null;
      }

      for (final AgrAction a : AgrAction.values()) {
         // Matching requires the same context, so one combination may serve different actions in
         // different contexts. Non-editable actions are never reported as conflicts, and the
         // action being edited is excluded so rebinding to its own combo is not a conflict. Combos
         // are compared as the platform shows them, so Ctrl+L and Shortcut+L clash off macOS.
         if (a != action && a.isEditable() && a.context() == action.context() && active.get(a) != null
               && combo.getDisplayText().equals(active.get(a).getDisplayText())) {
            return a;
         }
      }

      return null;
   }

   /**
    * Rebind an action in the active map and notify listeners. (Call {@link #save()} to persist.)
    * 
    * @param action The action to rebind.
    * @param combo  The new key combination.
    */
   public void setBinding(AgrAction action, KeyCombination combo) {
      // A null combo unbinds the action rather than storing null.
      active.put(action, combo);
      fireChanged();
   }

   /**
    * Replace the active map with a bundled preset and notify listeners.
    * 
    * @param name The preset name.
    */
   public void loadPreset(String name) {
      active = loadPresetMap(name);
      fireChanged();
   }

   /**
    * Replace the active map with a map imported from a file (not persisted until {@link #save()}).
    * 
    * @param file File to load.
    * @throws IOException When the file cannot be read.
    */
   public void importFrom(Path file) throws IOException {
      // The active map is replaced only when load succeeds; on a read failure the old map stays
      // and listeners are not fired.
      try (final Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
         active = KeyMap.load(r);
      }
      fireChanged();
   }

   /**
    * Export the active map to a file.
    * 
    * @param file Destination file.
    * @throws IOException When the map cannot be written.
    */
   public void exportTo(Path file) throws IOException {
      try (final Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
         active.save(w);
      }
   }

   /**
    * Reset the active map to the default preset (not persisted until {@link #save()}).
    */
   public void reset() {
      loadPreset(DEFAULT_PRESET);
   }

   /**
    * Persist the active map as the active keybindings file.
    * 
    * @throws IOException When the file cannot be written.
    */
   public void save() throws IOException {
      final Path file = paths.keybindingsFile();
      // The parent directory may not exist on first run.
      Files.createDirectories(file.getParent());
      try (final Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
         active.save(w);
      }
   }

   /**
    * Register a listener fired after the active map changes.
    * 
    * @param listener Listener callback.
    */
   public void addChangeListener(Runnable listener) {
      listeners.add(listener);
   }

   /**
    * Listeners run synchronously in registration order on the caller's thread.
    */
   private void fireChanged() {
      for (final Runnable r : listeners) {
         r.run();
      }
   }

   private KeyMap loadPresetMap(String name) {
      final InputStream in = KeyBindings.class.getResourceAsStream(PRESET_BASE + name + ".yaml");
      // A missing resource yields the built-in defaults, whose scheme is the built-in name rather
      // than the requested one.
      if (in == null) {
         return KeyMap.defaults();
      }
      try (final Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
         final KeyMap m = KeyMap.load(r);
         // The preset name overrides any scheme written inside the preset file.
         m.setScheme(name);
         return m;
      } catch (final Exception e) {
         // A preset that fails to parse also falls back to the built-in defaults, so this method
         // never throws.
         return KeyMap.defaults();
      }
   }
}
