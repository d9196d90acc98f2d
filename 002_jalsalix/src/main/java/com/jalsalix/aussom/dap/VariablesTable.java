/*
 * Hands out the integer variablesReference ids of a debug session and turns each id back into a
 * list of DAP Variable rows. Each allocate method stores an Item under a fresh id. renderChildren
 * switches on the Item's kind to read an environment, an engine, a post-mortem snapshot or a
 * container value. Every child row that is itself a list, map or object gets a new id from
 * allocateAussom while it is rendered, so expanding a row adds entries to the table. clear() drops
 * every entry, but ids keep counting up.
 */
package com.jalsalix.aussom.dap;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Variable;

/**
 * The DAP variablesReference ids of a session: each names a scope (arguments, locals, this,
 * globals, engine facts, or a post-mortem snapshot) or a value with children (list, map, object).
 */
public final class VariablesTable {

    /**
     * Picks the branch of renderChildren: VALUE reads value; ARGUMENTS, LOCALS and THIS read env;
     * GLOBALS and ENGINE read engine; the PM kinds read postMortem.
     */
    enum Kind { VALUE, ARGUMENTS, LOCALS, THIS, GLOBALS, ENGINE, PM_LOCALS, PM_THIS, PM_EXCEPTION }

    /** What one reference names. */
    public static final class Item {
        final Kind kind;
        final AussomType value;
        final List<String> names;
        final Engine engine;
        final ThreadState.PostMortem postMortem;
        /** The environment an assignment to a child runs in; null when the scope is not writable. */
        public final Environment scopeEnv;
        /**
         * env is kept even when scopeEnv is null, so a THIS item can still reach the class
         * instance while staying read-only.
         */
        final Environment env;

        Item(Kind kind, AussomType value, Environment env, boolean writable, List<String> names, Engine engine,
             ThreadState.PostMortem postMortem) {
            this.kind = kind;
            this.value = value;
            this.env = env;
            // Only allocateArguments and allocateLocals pass writable as true, so only those two
            // scopes expose an environment for assignment.
            this.scopeEnv = writable ? env : null;
            // A null names list becomes empty: a LOCALS item then excepts nothing, and an
            // ARGUMENTS item renders no rows.
            this.names = names == null ? Collections.emptyList() : names;
            this.engine = engine;
            this.postMortem = postMortem;
        }
    }

    /**
     * Entries are never removed one by one; they stay until clear(), and each rendered container
     * child adds one more.
     */
    private final Map<Integer, Item> items = new ConcurrentHashMap<>();
    // Ids only grow, so an id from before clear() never names a new item.
    private final AtomicInteger nextId = new AtomicInteger(1);

    private int add(Item item) {
        // getAndIncrement starts at 1, so 0 is never handed out and stays free to mean "no
        // children" in a Variable.
        int id = nextId.getAndIncrement();
        items.put(id, item);
        return id;
    }

    /** A reference for the children of v; 0 when v has none to show (scalars, null). */
    public int allocateAussom(AussomType v) {
        // Only containers get an id. For example, an AussomInt returns 0 and adds nothing, while
        // an AussomList takes the next id.
        if (!(v instanceof AussomList || v instanceof AussomMap || v instanceof AussomObject)) return 0;
        return add(new Item(Kind.VALUE, v, null, false, null, null, null));
    }

    /** The locals of env named in parameterNames. */
    public int allocateArguments(Environment env, List<String> parameterNames) {
        return add(new Item(Kind.ARGUMENTS, null, env, true, parameterNames, null, null));
    }

    /** The locals of env except those named in parameterNames (null = none excepted). */
    public int allocateLocals(Environment env, List<String> parameterNames) {
        return add(new Item(Kind.LOCALS, null, env, true, parameterNames, null, null));
    }

    /** The members of env's class instance. */
    public int allocateThis(Environment env) {
        return add(new Item(Kind.THIS, null, env, false, null, null, null));
    }

    /** The classes the engine knows. */
    public int allocateGlobals(Engine engine) {
        return add(new Item(Kind.GLOBALS, null, null, false, null, engine, null));
    }

    /** Facts of the engine: script mode, includes, include paths. */
    public int allocateEngineMeta(Engine engine) {
        return add(new Item(Kind.ENGINE, null, null, false, null, engine, null));
    }

    public int allocatePmLocals(ThreadState.PostMortem pm) {
        return add(new Item(Kind.PM_LOCALS, null, null, false, null, null, pm));
    }

    public int allocatePmThis(ThreadState.PostMortem pm) {
        return add(new Item(Kind.PM_THIS, null, null, false, null, null, pm));
    }

    public int allocatePmException(ThreadState.PostMortem pm) {
        return add(new Item(Kind.PM_EXCEPTION, null, null, false, null, null, pm));
    }

    /** The item of reference id, or null. */
    public Item get(int id) {
        return items.get(id);
    }

    public void clear() {
        items.clear();
    }

    /** The children of item as DAP variables. */
    public List<Variable> renderChildren(Item item) {
        List<Variable> out = new ArrayList<>();
        switch (item.kind) {
            case VALUE:
                renderValue(item.value, out);
                break;
            case ARGUMENTS:
                // Rows follow the parameter order. A name that has no local value is left out
                // rather than shown as null.
                for (String n : item.names) {
                    AussomType v = local(item.env, n);
                    if (v != null) out.add(variable(n, v));
                }
                break;
            case LOCALS:
                // An environment without a locals table yields an empty scope instead of a
                // NullPointerException.
                if (item.env.getLocals() != null) {
                    for (Map.Entry<String, AussomType> e : snapshot(item.env.getLocals()).entrySet()) {
                        // Parameter names are skipped here so that each argument shows only under
                        // the ARGUMENTS scope.
                        if (!item.names.contains(e.getKey())) out.add(variable(e.getKey(), e.getValue()));
                    }
                }
                break;
            case THIS:
                if (item.env.getClassInstance() != null) renderValue(item.env.getClassInstance(), out);
                break;
            case GLOBALS:
                // The loop iterates a copy of the class table. Classes are shown as leaves with
                // reference 0, so they cannot be expanded.
                for (astClass c : new ArrayList<>(item.engine.getClasses().values())) {
                    Variable var = new Variable();
                    var.setName(c.getName());
                    var.setValue("class " + c.getName());
                    var.setType("class");
                    var.setVariablesReference(0);
                    out.add(var);
                }
                break;
            case ENGINE:
                out.add(variable("scriptMode", new AussomBool(item.engine.isScriptMode())));
                out.add(variable("includes", stringList(item.engine.getIncludes())));
                out.add(variable("includePaths", stringList(item.engine.getIncludePaths())));
                out.add(variable("resourceIncludePaths", stringList(item.engine.getResourceIncludePath())));
                out.add(variable("classes", new AussomInt(item.engine.getClasses().size())));
                break;
            case PM_LOCALS:
                for (Map.Entry<String, AussomType> e : item.postMortem.locals.entrySet()) {
                    out.add(variable(e.getKey(), e.getValue()));
                }
                break;
            case PM_THIS:
                // The pattern test is also false for a null thisRef, which leaves the scope empty.
                if (item.postMortem.thisRef instanceof AussomType t) renderValue(t, out);
                break;
            case PM_EXCEPTION: {
                AussomException ex = item.postMortem.exception;
                // The script exception and the Java exception are each optional. With neither
                // present, the scope is an empty list.
                if (ex != null) {
                    out.add(variable("type", new AussomString(ex.getExceptionTypeString())));
                    out.add(variable("text", new AussomString(ex.getText())));
                }
                Throwable jt = item.postMortem.javaException;
                if (jt != null) out.add(variable("javaException", new AussomString(jt.toString())));
                break;
            }
            default:
                break;
        }
        return out;
    }

    private void renderValue(AussomType v, List<Variable> out) {
        if (v instanceof AussomList l) {
            // The loop runs over a copy. Rows are named by position, so a three-element list gives
            // "[0]", "[1]" and "[2]".
            List<AussomType> vals = new ArrayList<>(l.getValue());
            for (int i = 0; i < vals.size(); i++) out.add(variable("[" + i + "]", vals.get(i)));
        } else if (v instanceof AussomMap m) {
            // The LinkedHashMap copy keeps the map's own iteration order for the rows.
            for (Map.Entry<String, AussomType> e : new LinkedHashMap<>(m.getValue()).entrySet()) {
                out.add(variable(e.getKey(), e.getValue()));
            }
        } else if (v instanceof AussomObject o) {
            Members m = o.getMembersOrNull();
            if (m != null) {
                for (Map.Entry<String, AussomType> e : snapshot(m).entrySet()) out.add(variable(e.getKey(), e.getValue()));
            }
            // The extern object gets an extra, non-expandable row after the members. Its value is
            // its toString() and its type is its Java class name.
            if (o.getExternObject() != null) {
                Variable var = new Variable();
                var.setName("(extern)");
                var.setValue(String.valueOf(o.getExternObject()));
                var.setType(o.getExternObject().getClass().getName());
                var.setVariablesReference(0);
                out.add(var);
            }
        }
    }

    private Variable variable(String name, AussomType v) {
        Variable var = new Variable();
        var.setName(name);
        var.setValue(displayString(v));
        var.setType(typeName(v));
        // The evaluate name is the bare row name, which for list rows is the "[i]" label.
        var.setEvaluateName(name);
        // Every render allocates a fresh id for a container, so showing the same list twice yields
        // two different ids for it.
        var.setVariablesReference(allocateAussom(v));
        // Lists report an indexed count and maps a named count. Objects report neither.
        if (v instanceof AussomList l) {
            var.setIndexedVariables(l.size());
        } else if (v instanceof AussomMap m) {
            var.setNamedVariables(m.size());
        }
        return var;
    }

    private static AussomType local(Environment env, String name) {
        Members m = env.getLocals();
        return m == null ? null : m.get(name);
    }

    private static Map<String, AussomType> snapshot(Members m) {
        synchronized (m) {
            // The copy is taken while holding the Members' monitor, so callers iterate a private
            // copy rather than the live map.
            return new LinkedHashMap<>(m.getMap());
        }
    }

    private static AussomList stringList(Iterable<String> items) {
        AussomList l = new AussomList();
        if (items != null) for (String s : items) l.add(new AussomString(s));
        return l;
    }

    /** The value as the client shows it: strings quoted, "null" for no value. */
    public static String displayString(AussomType v) {
        if (v == null) return "null";
        // Only strings are quoted; for example, abc shows as "abc", while other values use their
        // own getValueString().
        if (v instanceof AussomString s) return "\"" + s.getValue() + "\"";
        return v.getValueString();
    }

    /** The script type name of v. */
    public static String typeName(AussomType v) {
        // A Java null and an AussomNull both read as "null". An object uses its class definition's
        // name, falling back to "object", and anything unmatched uses the name of its getType()
        // value.
        if (v == null || v instanceof AussomNull) return "null";
        if (v instanceof AussomString) return "string";
        if (v instanceof AussomInt) return "int";
        if (v instanceof AussomDouble) return "double";
        if (v instanceof AussomBool) return "bool";
        if (v instanceof AussomList) return "list";
        if (v instanceof AussomMap) return "map";
        if (v instanceof AussomException) return "exception";
        if (v instanceof AussomCallback) return "callback";
        if (v instanceof AussomObject o) return o.getClassDef() != null ? o.getClassDef().getName() : "object";
        return v.getType().name();
    }
}
