package com.jalsalix.agr.keys;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.input.KeyCombination;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * An editable mapping from {@link AgrAction} to {@link KeyCombination}, plus the name of the
 * originating keybinding scheme. Serialized to a simple YAML file with {@code schema},
 * {@code scheme} and a {@code bindings} map from action id to combination name (null when
 * unbound).
 */
public final class KeyMap {

   /**
    * Written to every saved file under the "schema" key; load does not read it back.
    */
   private static final int SCHEMA = 1;

   private final EnumMap<AgrAction, KeyCombination> bindings = new EnumMap<>(AgrAction.class);
   private String scheme;

   /**
    * Create an empty map.
    * 
    * @param scheme Scheme name.
    */
   public KeyMap(String scheme) {
      this.scheme = scheme;
   }

   /**
    * @return The built-in default map containing each action's default combo, where it has one.
    */
   public static KeyMap defaults() {
      final KeyMap m = new KeyMap("agr");
      for (final AgrAction a : AgrAction.values()) {
         final KeyCombination c = a.defaultCombo();
         if (c != null) {
            // Actions without a default combo are left out, which is how "unbound" is represented.
            m.bindings.put(a, c);
         }
      }
      return m;
   }

   /**
    * @return The keybinding scheme name.
    */
   public String scheme() {
      return scheme;
   }

   /**
    * @param scheme The keybinding scheme name.
    */
   public void setScheme(String scheme) {
      this.scheme = scheme;
   }

   /**
    * @param action The action to look up.
    * @return The key combination bound to the action, or null when unbound.
    */
   public KeyCombination get(AgrAction action) {
      return bindings.get(action);
   }

   /**
    * Bind an action to a key combination, or unbind it when the combination is null.
    * 
    * @param action The action to bind.
    * @param combo  New key combination, or null to unbind.
    */
   public void put(AgrAction action, KeyCombination combo) {
      if (combo == null) {
         bindings.remove(action);
      } else {
         bindings.put(action, combo);
      }
   }

   /**
    * @return A copy of this map containing all current bindings and the current scheme name.
    */
   public KeyMap copy() {
      final KeyMap m = new KeyMap(scheme);
      m.bindings.putAll(bindings);
      return m;
   }

   /**
    * Load a key map from YAML, starting from the defaults so any action missing from the file still
    * has its default binding. Actions present but null or blank are explicitly unbound.
    * 
    * @param r Source reader.
    * @return Parsed key map.
    */
   @SuppressWarnings("unchecked")
   public static KeyMap load(Reader r) {
      // Starting from the defaults means actions absent from the file keep their default; only
      // explicit entries override them.
      final KeyMap m = defaults();
      // SafeConstructor limits parsing to plain maps, lists and scalars, so the file cannot
      // instantiate arbitrary types.
      final Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
      // An empty document or a non-map root yields the defaults unchanged.
      if (!(root instanceof Map)) {
         return m;
      }

      final Map<String, Object> top = (Map<String, Object>)root;
      final Object schemeVal = top.get("scheme");
      if (schemeVal != null) {
         m.scheme = schemeVal.toString();
      }

      final Object bindingsVal = top.get("bindings");
      if (bindingsVal instanceof Map) {
         final Map<String, Object> raw = (Map<String, Object>)bindingsVal;
         for (final Map.Entry<String, Object> e : raw.entrySet()) {
            final AgrAction action = AgrAction.byId(e.getKey());
            if (action == null) {
               continue; // disregard unknown actions
            }
            final Object value = e.getValue();
            if (value == null || value.toString().isBlank()) {
               m.bindings.remove(action);
            } else {
               // KeyCombination.valueOf throws on an unparsable string, so one bad entry makes the
               // whole load fail.
               m.bindings.put(action, KeyCombination.valueOf(value.toString()));
            }
         }
      }

      return m;
   }

   /**
    * Write the full set of bindings to YAML.
    * 
    * @param w Destination writer.
    * @throws IOException When writing fails.
    */
   public void save(Writer w) throws IOException {
      final Map<String, Object> top = new LinkedHashMap<>();
      top.put("schema", SCHEMA);
      // A null scheme is written as "custom".
      top.put("scheme", scheme == null ? "custom" : scheme);
      final Map<String, Object> out = new LinkedHashMap<>();
      for (final AgrAction a : AgrAction.values()) {
         final KeyCombination c = bindings.get(a);
         // Every action is written, unbound ones as null, so reloading unbinds them instead of
         // restoring their defaults.
         out.put(a.id(), c == null ? null : c.getName());
      }
      top.put("bindings", out);

      final DumperOptions opts = new DumperOptions();
      opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
      opts.setPrettyFlow(true);
      new Yaml(opts).dump(top, w);
   }
}
