package com.jalsalix.agr.session;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The variables and classes of an Engine and its scope Environment, as the inspector shows and
 * edits them. Both may be null, which gives an empty model.
 */
public final class InspectorModel {

    /** Longest value preview shown after a name. */
    private static final int PREVIEW_MAX = 80;

    /** Where an entry sits. */
    public enum Slot {
        /** A variable of the scope. */
        VARIABLE,
        /** A member of an object. */
        MEMBER,
        /** An item of a list. */
        LIST_ITEM,
        /** An entry of a map. */
        MAP_ENTRY,
        /** A value that is already open further up the same path. */
        CYCLE
    }

    /** One node of the scope tree. */
    public static final class Entry {
        private final String label;
        private final Slot slot;
        private final AussomType value;
        /** The holder: Members (variables, object members), AussomList or AussomMap. */
        private final Object owner;

        private Entry(String label, Slot slot, AussomType value, Object owner) {
            this.label = label;
            this.slot = slot;
            this.value = value;
            this.owner = owner;
        }

        /** Name, index ("[0]") or key. */
        public String getLabel() { return label; }

        /** The line shown: label and a short form of the value. */
        public String getText() { return label + " = " + preview(value); }

        public Slot getSlot() { return slot; }

        public AussomType getValue() { return value; }

        public boolean isDeletable() { return owner != null; }
    }

    /** One class of the engine. */
    public static final class ClassRow {
        private final String name;
        private final String file;
        private final boolean isStatic;
        private final boolean deletable;

        private ClassRow(String name, String file, boolean isStatic, boolean deletable) {
            this.name = name;
            this.file = file;
            this.isStatic = isStatic;
            this.deletable = deletable;
        }

        public String getName() { return name; }

        public String getFile() { return file; }

        public boolean isStatic() { return isStatic; }

        /** Stdlib classes are not deletable. */
        public boolean isDeletable() { return deletable; }
    }

    /**
     * What deleting a class does: every non-static class of its file goes, static ones stay, and
     * the file's include is cleared when nothing of it stays, so including it again reloads it.
     */
    public static final class DeleteClassPlan {
        private final String file;
        private final List<String> removed;
        private final List<String> keptStatic;
        private final Object includeEntry;

        private DeleteClassPlan(String file, List<String> removed, List<String> keptStatic, Object includeEntry) {
            this.file = file;
            this.removed = removed;
            this.keptStatic = keptStatic;
            this.includeEntry = includeEntry;
        }

        public boolean isEmpty() { return removed.isEmpty(); }

        public List<String> getRemoved() { return removed; }

        public String getFile() { return file; }

        public List<String> getKeptStatic() { return keptStatic; }

        /** The engine's include entry to clear, or null. */
        public Object getIncludeEntry() { return includeEntry; }
    }

    private final Engine engine;
    private final Environment env;

    public InspectorModel(Engine engine, Environment env) {
        this.engine = engine;
        this.env = env;
    }

    public boolean hasScope() {
        return env != null;
    }

    /** The scope's variables, by name. */
    public List<Entry> roots() {
        List<Entry> out = new ArrayList<>();
        if (env == null) return out;
        Members locals = env.getLocals();
        // A copy of the entries is walked, so a change to the scope during the walk does not break
        // the loop.
        for (Map.Entry<String, AussomType> e : new ArrayList<>(locals.getMap().entrySet())) {
            out.add(new Entry(e.getKey(), Slot.VARIABLE, e.getValue(), locals));
        }
        // Case-insensitive order, e.g. "apple", "Banana", "cherry".
        out.sort(Comparator.comparing(Entry::getLabel, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Whether the value opens: a non-empty list, map or object. */
    public static boolean hasChildren(AussomType v) {
        if (v instanceof AussomList l) return !l.getValue().isEmpty();
        if (v instanceof AussomMap m) return !m.getValue().isEmpty();
        if (v instanceof AussomObject o) {
            // An object may have no members map at all; that counts as nothing to open.
            Members m = o.getMembersOrNull();
            return m != null && !m.getMap().isEmpty();
        }
        return false;
    }

    /**
     * The children of {@code value}; a child already on {@code pathFromRoot} (the values from the
     * root down to and including {@code value}) is marked {@link Slot#CYCLE}.
     */
    public Iterable<Entry> childrenOf(AussomType value, List<AussomType> pathFromRoot) {
        List<Entry> out = new ArrayList<>();
        if (value instanceof AussomList l) {
            List<AussomType> items = new ArrayList<>(l.getValue());
            for (int i = 0; i < items.size(); i++) {
                out.add(child("[" + i + "]", Slot.LIST_ITEM, items.get(i), l, pathFromRoot));
            }
        } else if (value instanceof AussomMap m) {
            for (Map.Entry<String, AussomType> e : new ArrayList<>(m.getValue().entrySet())) {
                out.add(child(e.getKey(), Slot.MAP_ENTRY, e.getValue(), m, pathFromRoot));
            }
        } else if (value instanceof AussomObject o && o.getMembersOrNull() != null) {
            Members members = o.getMembersOrNull();
            for (Map.Entry<String, AussomType> e : new ArrayList<>(members.getMap().entrySet())) {
                out.add(child(e.getKey(), Slot.MEMBER, e.getValue(), members, pathFromRoot));
            }
        }
        return out;
    }

    /**
     * Values are compared by identity, not equality, so two equal but distinct values both open.
     * Only the very same value higher on the path stops the descent. A CYCLE entry keeps its
     * holder, so it can still be deleted.
     */
    private static Entry child(String label, Slot slot, AussomType v, Object owner, List<AussomType> path) {
        for (AussomType p : path) {
            if (p == v) return new Entry(label, Slot.CYCLE, v, owner);
        }
        return new Entry(label, slot, v, owner);
    }

    /**
     * Removes the entry from its holder: a variable or map key is removed, a list item taken out,
     * an object member set to null. False when it is no longer there.
     */
    public boolean delete(Entry e) {
        if (e == null || e.owner == null) return false;
        if (e.owner instanceof AussomList l) {
            // The index is read back from the label, e.g. "[12]" gives 12; the entry keeps no
            // separate index.
            int i = Integer.parseInt(e.label.substring(1, e.label.length() - 1));
            List<AussomType> items = l.getValue();
            // The list may have changed since the tree was built. The item at that index must
            // still be the same instance, or nothing is removed.
            if (i >= items.size() || items.get(i) != e.value) return false;
            items.remove(i);
            return true;
        }
        if (e.owner instanceof AussomMap m) {
            // Removed only while the key still maps to an equal value.
            return m.getValue().remove(e.label, e.value);
        }
        Members members = (Members) e.owner;
        // A variable or member reassigned since the tree was built is left alone.
        if (members.get(e.label) != e.value) return false;
        if (e.slot == Slot.VARIABLE) {
            members.getMap().remove(e.label);
        } else {
            // A member is set to null rather than removed, so the object keeps the member's name.
            members.add(e.label, new AussomNull());
        }
        return true;
    }

    /** The engine's classes by name, stdlib ones only when asked, filtered by a name part. */
    public List<ClassRow> classes(boolean includeStdlib, String filter) {
        List<ClassRow> out = new ArrayList<>();
        if (engine == null) return out;
        // A null or blank filter matches every class; otherwise the match is a case-insensitive
        // substring, e.g. "str" matches "String".
        String f = filter == null ? "" : filter.strip().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, astClass> e : new ArrayList<>(engine.getClasses().entrySet())) {
            boolean stdlib = isStdlib(e.getValue());
            if (stdlib && !includeStdlib) continue;
            if (!f.isEmpty() && !e.getKey().toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(new ClassRow(e.getKey(), fileOf(e.getValue()), e.getValue().isStatic(), !stdlib));
        }
        out.sort(Comparator.comparing(ClassRow::getName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** What deleting {@code className} would do; empty for an unknown or stdlib class. */
    public DeleteClassPlan planDelete(String className) {
        astClass target = engine == null ? null : engine.getClassByName(className);
        // An empty plan removes nothing, and applyDelete returns at once for it.
        if (target == null || isStdlib(target)) return new DeleteClassPlan("", List.of(), List.of(), null);
        String file = fileOf(target);
        List<String> removed = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (Map.Entry<String, astClass> e : new ArrayList<>(engine.getClasses().entrySet())) {
            if (!file.equals(fileOf(e.getValue()))) continue;
            // The named class is always removed, even if static. Other static classes of the same
            // file stay.
            if (e.getValue().isStatic() && !e.getKey().equals(className)) kept.add(e.getKey());
            else removed.add(e.getKey());
        }
        Object include = null;
        // The include is looked up only when no class of the file stays.
        if (kept.isEmpty()) {
            for (String inc : engine.getIncludes()) {
                // Either side may hold the longer path. E.g. include "lib/a.aus" matches file
                // "/home/u/lib/a.aus". The first match wins.
                if (inc.equals(file) || file.endsWith("/" + inc) || inc.endsWith("/" + file)) {
                    include = inc;
                    break;
                }
            }
        }
        return new DeleteClassPlan(file, removed, kept, include);
    }

    /** Removes the plan's classes and clears its include. */
    public void applyDelete(DeleteClassPlan plan) {
        if (engine == null || plan.isEmpty()) return;
        // Removals are made while holding the class map's own lock, so they do not interleave with
        // other code that locks the same map.
        synchronized (engine.getClasses()) {
            for (String name : plan.getRemoved()) engine.getClasses().remove(name);
        }
        // The plan holds names, not classes, so a class loaded under one of those names after
        // planning is removed as well.
        if (plan.getIncludeEntry() != null) engine.getIncludes().remove(plan.getIncludeEntry());
    }

    /**
     * Classes the engine brings itself: extern classes ("&lt;extern ...&gt;") and those loaded from
     * its resource include paths.
     */
    private boolean isStdlib(astClass c) {
        String file = fileOf(c);
        // A class with no file name counts as stdlib, as does any file name starting with "<",
        // such as "<extern ...>".
        if (file.isEmpty() || file.startsWith("<")) return true;
        for (String res : engine.getResourceIncludePath()) {
            // A plain string prefix test on the path.
            if (file.startsWith(res)) return true;
        }
        return false;
    }

    private static String fileOf(astClass c) {
        return c.getFileName() == null ? "" : c.getFileName();
    }

    private static String preview(AussomType v) {
        String s;
        if (v == null || v instanceof AussomNull) s = "null";
        else if (v instanceof AussomString str) s = "\"" + str.getValue() + "\"";
        else if (v instanceof AussomList l) s = "list (" + l.getValue().size() + ")";
        else if (v instanceof AussomMap m) s = "map (" + m.getValue().size() + ")";
        else if (v instanceof AussomObject o) s = o.getClassDef() == null ? "object" : o.getClassDef().getName();
        else s = v.getValueString();
        // Newlines become spaces so the preview stays on one line. A longer text is cut to 80
        // characters plus " ...", e.g. 100 characters show as 80.
        s = s.replace('\n', ' ');
        return s.length() > PREVIEW_MAX ? s.substring(0, PREVIEW_MAX) + " ..." : s;
    }
}
