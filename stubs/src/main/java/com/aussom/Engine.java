// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.astNode;
import com.aussom.ast.astStatementList;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.util.ArrayList;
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

    public Engine() {
    }

    /**
     * Registers the extern class name, backed by javaClass (which needs a public no-arg
     * constructor). Replaces an earlier class of that name.
     */
    public astClass addExternClass(String name, Class<?> javaClass) {
        astClass c = new astClass(name, javaClass);
        synchronized (classes) {
            classes.put(name, c);
        }
        return c;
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

    public SecurityManagerImpl getSecurityManager() {
        return securityManager;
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

    public String getScriptFileName() {
        return scriptFileName;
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

    public boolean isCancelled() {
        return cancelled;
    }

    public Environment getScriptEnvironment() {
        throw new UnsupportedOperationException("script runner: issue 7 phase B");
    }

    public astStatementList parseScriptLine(String src, int firstLine) throws aussomException {
        throw new aussomException("script runner: issue 7 phase B");
    }

    public AussomType evalParsedScript(astStatementList list) throws aussomException {
        throw new aussomException("script runner: issue 7 phase B");
    }

    public void parseFile(String path) throws aussomException {
        throw new aussomException("script runner: issue 7 phase B");
    }

    public int run() throws aussomException {
        throw new aussomException("script runner: issue 7 phase B");
    }

    public AussomType evalInFrame(String code, Environment frame) throws aussomException {
        throw new aussomException("script runner: issue 7 phase B");
    }

    public boolean setBreakpoint(String fileName, int line) {
        return false;
    }

    public void clearBreakpoint(String fileName, int line) {
    }

    public void clearAllBreakpoints() {
    }

    public List<astNode> findNodesByLine(String fileName, int line) {
        return new ArrayList<>();
    }
}
