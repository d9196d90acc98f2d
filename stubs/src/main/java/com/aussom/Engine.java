// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.astExpr;
import com.aussom.ast.astStatement;
import com.aussom.ast.astNode;
import com.aussom.ast.astStatementList;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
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

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The interpreter: a registry of classes (extern classes bound to Java classes), a logger, an
 * optional security manager, and a runner for script text.
 */
public class Engine {
    private final Map<String, astClass> classes = new LinkedHashMap<>();
    private LoggingInt logger = new DefaultLoggingImpl();
    private SecurityManagerImpl securityManager;

    private String scriptFileName = "script.aus";
    private boolean scriptMode = false;
    private final List<String> mainArgs = new ArrayList<>();
    private final List<String> includes = new ArrayList<>();
    private final List<String> includePaths = new ArrayList<>();
    private final List<String> resourceIncludePaths = new ArrayList<>();
    private final List<ParseDiagnostic> parseDiagnostics = new ArrayList<>();
    private volatile boolean cancelled = false;
    private volatile DebugHook debugHook;
    private Environment scriptEnv;
    private astStatementList program;
    private final List<Object[]> breakpoints = new ArrayList<>();
    private final List<astStatementList> parsed = new ArrayList<>();
    private final Map<String, AussomObject> classObjects = new HashMap<>();

    /** Script name, Java class of the stdlib modules the constructor binds. */
    private static final String[][] MODULES = {
        {"os", "com.jalsalix.aussom.stdlib.AussomOs"},
        {"glib", "com.jalsalix.aussom.stdlib.AussomGLib"},
        {"JavaTools", "com.jalsalix.aussom.stdlib.AussomJavaTools"},
        {"fxgl", "com.jalsalix.aussom.stdlib.fxgl.AussomFxgl"},
        {"GameSettings", "com.jalsalix.aussom.stdlib.fxgl.AussomGameSettings"},
        {"fxglApp", "com.jalsalix.aussom.stdlib.fxgl.AussomFxglApp"},
        {"NativeHandle", "com.jalsalix.aussom.stdlib.PanamaNativeHandle"},
        {"NativeFunction", "com.jalsalix.aussom.stdlib.PanamaNativeFunction"},
        {"NativeOut", "com.jalsalix.aussom.stdlib.PanamaNativeOut"},
        {"NativeArena", "com.jalsalix.aussom.stdlib.PanamaNativeArena"},
        {"NativeCallback", "com.jalsalix.aussom.stdlib.PanamaNativeCallback"},
        {"NativeStruct", "com.jalsalix.aussom.stdlib.PanamaNativeStruct"},
        {"NativeStructLayout", "com.jalsalix.aussom.stdlib.PanamaNativeStructLayout"},
        {"NativeBuffer", "com.jalsalix.aussom.stdlib.PanamaNativeBuffer"},
        {"NativeGValue", "com.jalsalix.aussom.stdlib.GLibNativeValue"},
        {"NativeGErrorOut", "com.jalsalix.aussom.stdlib.GLibNativeGErrorOut"},
        {"AussomJavaObject", "com.jalsalix.aussom.stdlib.AussomJavaObject"},
        {"Buffer", "com.aussom.stdlib.ABuffer"},
    };

    /**
     * An engine with the stdlib module classes registered under their script names; the ones
     * not on the classpath are left out.
     */
    public Engine() {
        for (String[] m : MODULES) {
            try {
                addExternClass(m[0], Class.forName(m[1]));
            } catch (ClassNotFoundException | LinkageError e) {
                logger.dbg("module " + m[0] + " not available: " + e);
            }
        }
    }

    /**
     * Registers the extern class name, backed by javaClass (which needs a public no-arg
     * constructor). Replaces an earlier class of that name.
     */
    public void addExternClass(String name, Class<?> javaClass) {
        astClass c = new astClass(name, javaClass);
        synchronized (classes) {
            classes.put(name, c);
        }
    }

    public Map<String, astClass> getClasses() {
        return classes;
    }

    /** The class, or null when none has that name. */
    public astClass getClassByName(String name) {
        synchronized (classes) {
            return classes.get(name);
        }
    }

    /** A new instance of the named class (with its extern Java object). */
    public AussomObject instantiateObject(String className) throws aussomException {
        astClass c = getClassByName(className);
        if (c == null) throw new aussomException("Class '" + className + "' not found.");
        AussomType r = c.instantiate(new Environment(this), false, new AussomList());
        if (!(r instanceof AussomObject ao)) {
            throw new aussomException("Class '" + className + "' could not be instantiated: " + r);
        }
        return ao;
    }

    public void setSecurityManager(SecurityManagerImpl securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Refuses javaClassName when the security manager enforces the extern allow-list
     * ("aussom.extern.allowlist.enforce") and no entry of "aussom.extern.allowed" matches it: an
     * entry is a class name, or "pkg.*" for every class under pkg.
     */
    public void checkExternAllowed(String javaClassName) throws aussomException {
        SecurityManagerImpl sm = securityManager;
        if (sm == null || !Boolean.TRUE.equals(sm.props.get("aussom.extern.allowlist.enforce"))) return;
        if (sm.props.get("aussom.extern.allowed") instanceof List<?> allowed) {
            for (Object o : allowed) {
                String e = String.valueOf(o);
                if (e.equals(javaClassName)) return;
                if (e.endsWith(".*") && javaClassName.startsWith(e.substring(0, e.length() - 1))) return;
            }
        }
        throw new aussomException("Security: extern class '" + javaClassName + "' is not in the extern allow-list.");
    }

    public LoggingInt getLogger() {
        return logger;
    }

    public void setLogger(LoggingInt logger) {
        this.logger = logger;
    }

    // ---- running script text ----

    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }

    public void setScriptMode(boolean scriptMode) {
        this.scriptMode = scriptMode;
    }

    public boolean isScriptMode() {
        return scriptMode;
    }

    public void addMainArgs(List<String> args) {
        mainArgs.addAll(args);
    }

    public List<ParseDiagnostic> getParseDiagnostics() {
        return parseDiagnostics;
    }

    public void addResourceIncludePath(String path) {
        resourceIncludePaths.add(path);
    }

    public void addIncludePath(String path) {
        includePaths.add(path);
    }

    /** The modules named by include statements run so far. */
    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public List<String> getResourceIncludePath() {
        return resourceIncludePaths;
    }

    /** Asks the running script to stop before its next statement. */
    public void cancel() {
        cancelled = true;
    }

    public void clearCancel() {
        cancelled = false;
    }

    public void setDebugHook(DebugHook debugHook) {
        this.debugHook = debugHook;
    }

    /** The environment script text runs in (created on first use). */
    public synchronized Environment getScriptEnvironment() {
        if (scriptEnv == null) {
            scriptEnv = new Environment(this);
            scriptEnv.setEnvironment(null, new Members(),
                    new CallStack(scriptFileName, 0, "script", "main", "script body"));
        }
        return scriptEnv;
    }

    /**
     * Parses src as the script file (setScriptFileName) starting at line firstLine. A parse
     * error throws, after its diagnostics were added to getParseDiagnostics().
     */
    public astStatementList parseScriptLine(String src, int firstLine) throws aussomException {
        return parse(scriptFileName, src, firstLine);
    }

    /**
     * Runs parsed statements in the script environment. Returns the last statement's value, or
     * the AussomException that ended the run, or null (aussom) when cancelled.
     */
    public AussomType evalParsedScript(astStatementList list) {
        return execute(list, getScriptEnvironment(), true);
    }

    /** Parses the file at path as the program for run(). */
    public void parseFile(String path) throws aussomException {
        String src;
        try {
            src = Util.read(path);
        } catch (IOException e) {
            throw new aussomException("Cannot read '" + path + "': " + e.getMessage(), e);
        }
        program = parse(path, src, 1);
    }

    /**
     * Runs the program of parseFile in a new environment where args is the list of the main
     * arguments. Returns 0, or 1 when it ended in an exception (which is logged).
     */
    public int run() throws aussomException {
        if (program == null) throw new aussomException("run(): no program was parsed.");
        Environment env = new Environment(this);
        env.setEnvironment(null, new Members(), new CallStack(program.getFileName(), 0, "main", "main", "program"));
        AussomList args = new AussomList();
        for (String a : mainArgs) args.add(new AussomString(a));
        env.getLocals().add("args", args);
        AussomType r = execute(program, env, true);
        if (r != null && r.isEx()) {
            logger.err("Uncaught " + r.getValueString());
            return 1;
        }
        return 0;
    }

    /**
     * Runs code in the frame env (its locals, this), without debug hook or breakpoints. A parse
     * error throws; an error while running comes back as an AussomException value.
     */
    public AussomType evalInFrame(String code, Environment frame) throws aussomException {
        List<ParseDiagnostic> diags = new ArrayList<>();
        astStatementList list = new ScriptParser("<eval>", diags).parse(code, 1);
        if (!diags.isEmpty()) throw new aussomException(diags.get(0).getMessage());
        return execute(list, frame, false);
    }

    /** Arms the breakpoint on fileName:line; true when a parsed statement is there now. */
    public boolean setBreakpoint(String fileName, int line) {
        synchronized (breakpoints) {
            breakpoints.add(new Object[] {fileName, line});
        }
        List<astNode> nodes = findNodesByLine(fileName, line);
        for (astNode n : nodes) n.breakpoint = true;
        return !nodes.isEmpty();
    }

    public void clearBreakpoint(String fileName, int line) {
        synchronized (breakpoints) {
            breakpoints.removeIf(b -> sameFile((String) b[0], fileName) && (int) b[1] == line);
        }
        for (astNode n : findNodesByLine(fileName, line)) n.breakpoint = false;
    }

    public void clearAllBreakpoints() {
        synchronized (breakpoints) {
            breakpoints.clear();
        }
        synchronized (parsed) {
            for (astStatementList l : parsed) {
                for (astNode n : l.getStatements()) n.breakpoint = false;
            }
        }
    }

    /** The parsed statements of fileName (a path or a bare file name) at line. */
    public List<astNode> findNodesByLine(String fileName, int line) {
        List<astNode> out = new ArrayList<>();
        synchronized (parsed) {
            for (astStatementList l : parsed) {
                if (!sameFile(l.getFileName(), fileName)) continue;
                for (astNode n : l.getStatements()) {
                    if (n.getLineNum() == line) out.add(n);
                }
            }
        }
        return out;
    }

    private static boolean sameFile(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        try {
            Path pa = Path.of(a);
            Path pb = Path.of(b);
            if (pa.getNameCount() == 1 || pb.getNameCount() == 1) {
                return pa.getFileName().equals(pb.getFileName());
            }
            return pa.toAbsolutePath().normalize().equals(pb.toAbsolutePath().normalize());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private astStatementList parse(String fileName, String src, int firstLine) throws aussomException {
        parseDiagnostics.clear();
        astStatementList list = new ScriptParser(fileName, parseDiagnostics).parse(src, firstLine);
        if (!parseDiagnostics.isEmpty()) {
            ParseDiagnostic d = parseDiagnostics.get(0);
            throw new aussomException("Parse error at " + d.getFileName() + ":" + d.getLine() + ":" + d.getCol()
                    + ": " + d.getMessage());
        }
        synchronized (breakpoints) {
            for (astNode n : list.getStatements()) {
                for (Object[] b : breakpoints) {
                    if ((int) b[1] == n.getLineNum() && sameFile((String) b[0], fileName)) n.breakpoint = true;
                }
            }
        }
        synchronized (parsed) {
            parsed.add(list);
        }
        return list;
    }

    // ---- the runner ----

    private AussomType execute(astStatementList list, Environment env, boolean debug) {
        AussomType last = new AussomNull();
        for (astNode n : list.getStatements()) {
            astStatement st = (astStatement) n;
            DebugHook hook = debug ? debugHook : null;
            if (debug) {
                if (cancelled) return new AussomNull();
                if (env.getCallStack() != null) env.getCallStack().setLineNumber(st.getLineNum());
                if (hook != null) hook.beforeStatement(env, st);
                if (cancelled) return new AussomNull();
            }
            try {
                last = statement(st, env);
            } catch (aussomException e) {
                Throwable cause = e.getCause();
                AussomException ex = e instanceof Raised r ? r.value : new AussomException(e.getMessage());
                if (hook != null) hook.onException(env, st, ex, cause);
                return ex;
            } catch (RuntimeException e) {
                AussomException ex = new AussomException(e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
                if (hook != null) hook.onException(env, st, ex, e);
                return ex;
            }
        }
        return last;
    }

    /** An exception value raised by a statement. */
    private static final class Raised extends aussomException {
        final AussomException value;

        Raised(AussomException value) {
            super(value.getText());
            this.value = value;
        }
    }

    private AussomType statement(astStatement st, Environment env) throws aussomException {
        switch (st.getKind()) {
            case INCLUDE:
                synchronized (includes) {
                    // In this stub an include statement only records the module name and never
                    // reads a file; the include paths and resource include paths it keeps are not
                    // used. The Aussom interpreter instead loads the named module's code, so a
                    // script that calls classes defined in an included module fails here with "is
                    // not defined" unless that class was registered with addExternClass.
                    if (!includes.contains(st.getName())) includes.add(st.getName());
                }
                return new AussomNull();
            case ASSIGN: {
                AussomType v = eval(st.getExpression(), env);
                env.getLocals().add(st.getName(), v);
                return v;
            }
            case PRINT:
                logger.println(eval(st.getExpression(), env).getValueString());
                return new AussomNull();
            case THROW: {
                AussomType v = eval(st.getExpression(), env);
                throw new Raised(v instanceof AussomException ae ? ae : new AussomException(v.getValueString()));
            }
            default:
                return eval(st.getExpression(), env);
        }
    }

    private AussomType eval(astExpr e, Environment env) throws aussomException {
        switch (e.getKind()) {
            case LITERAL: {
                Object v = e.getValue();
                if (v == null) return new AussomNull();
                if (v instanceof Long l) return new AussomInt(l);
                if (v instanceof Double d) return new AussomDouble(d);
                if (v instanceof Boolean b) return new AussomBool(b);
                return new AussomString((String) v);
            }
            case LIST: {
                AussomList l = new AussomList();
                for (astExpr i : e.getItems()) l.add(eval(i, env));
                return l;
            }
            case MAP: {
                AussomMap m = new AussomMap();
                for (int i = 0; i < e.getKeys().size(); i++) m.put(e.getKeys().get(i), eval(e.getItems().get(i), env));
                return m;
            }
            case NAME: {
                AussomType v = lookup(e.getName(), env);
                if (v == null) throw new aussomException("'" + e.getName() + "' is not defined.");
                return v;
            }
            default:
                return call(e, env);
        }
    }

    /** A local, a member of this, or the object of a registered class; null when unknown. */
    private AussomType lookup(String name, Environment env) throws aussomException {
        AussomType v = env.getLocals() == null ? null : env.getLocals().get(name);
        if (v == null && env.getClassInstance() != null && env.getClassInstance().getMembersOrNull() != null) {
            v = env.getClassInstance().getMembersOrNull().get(name);
        }
        if (v == null && getClassByName(name) != null) {
            synchronized (classObjects) {
                v = classObjects.get(name);
                if (v == null) {
                    v = instantiateObject(name);
                    classObjects.put(name, (AussomObject) v);
                }
            }
        }
        return v;
    }

    private AussomType call(astExpr e, Environment env) throws aussomException {
        AussomType recv = lookup(e.getName(), env);
        if (recv == null) throw new aussomException("'" + e.getName() + "' is not defined.");
        if (!(recv instanceof AussomObject obj) || obj.getClassDef() == null) {
            throw new aussomException("'" + e.getName() + "' is not an object with functions.");
        }
        AussomList args = new AussomList();
        for (astExpr a : e.getItems()) args.add(eval(a, env));
        astClass cls = obj.getClassDef();
        Environment callEnv = new Environment(this);
        CallStack frame = new CallStack(e.getFileName(), e.getLineNum(), cls.getName(), e.getMethod(),
                e.getName() + "." + e.getMethod() + "()");
        frame.setParent(env.getCallStack());
        if (cls.hasAnyFunctionByName(e.getMethod())) frame.setCalledFunction(cls.getFunctionsByName(e.getMethod()).get(0));
        callEnv.setEnvironment(obj, new Members(), frame);
        AussomType r = cls.call(callEnv, false, e.getMethod(), args);
        if (r instanceof AussomException ae) throw new Raised(ae);
        return r == null ? new AussomNull() : r;
    }
}
