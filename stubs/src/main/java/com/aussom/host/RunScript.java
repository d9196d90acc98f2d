// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// an example host that plays the interpreter's part for a script file.
package com.aussom.host;

import com.aussom.Engine;
import com.aussom.Util;
import com.aussom.types.AussomType;

import java.io.File;

/**
 * Runs a script file through the stand-in engine, with the project's stdlib module classes
 * registered under their script names (os, glib, JavaTools, fxgl, ...). The classes are looked up
 * by name, so the ones not on the classpath are left out. Exit code 1 when the script ends in an
 * uncaught exception.
 *
 * <pre>java -cp &lt;stubs classes&gt;:&lt;002_jalsalix classes&gt;:&lt;its dependencies&gt; com.aussom.host.RunScript script.aus</pre>
 */
public final class RunScript {
    /** Script name, Java class of the module. */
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
        {"agr", "com.jalsalix.agr.bridge.AgrBridge"},
        {"Buffer", "com.aussom.stdlib.ABuffer"},
    };

    private RunScript() {
    }

    /** An engine with the module classes on the classpath registered. */
    public static Engine newEngine() {
        Engine engine = new Engine();
        for (String[] m : MODULES) {
            try {
                engine.addExternClass(m[0], Class.forName(m[1]));
            } catch (ClassNotFoundException | LinkageError e) {
                engine.getLogger().dbg("module " + m[0] + " not available: " + e);
            }
        }
        return engine;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: RunScript <script file>");
            System.exit(2);
        }
        Engine engine = newEngine();
        engine.setScriptFileName(new File(args[0]).getName());
        engine.setScriptMode(true);
        AussomType r = engine.evalParsedScript(engine.parseScriptLine(Util.read(args[0]), 1));
        if (r != null && r.isEx()) {
            engine.getLogger().err("Uncaught " + r.getValueString());
            System.exit(1);
        }
    }
}
