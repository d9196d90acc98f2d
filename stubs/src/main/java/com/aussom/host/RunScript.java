// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// an example host that plays the interpreter's part for a script file.
package com.aussom.host;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.Util;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script file through the stand-in engine, which registers the project's stdlib module
 * classes under their script names (os, glib, JavaTools, fxgl, ...). Exit code 1 when the script
 * ends in an uncaught exception.
 *
 * <p>Before the script file, {@code --native name=ret:arg,...} binds the C function name (looked up in
 * the default libraries) as a NativeFunction local, with PanamaSupport's type names and a trailing
 * {@code ...} for a variadic function; {@code --out name=bytes} binds a NativeOut of that size.
 *
 * <pre>java -cp &lt;stubs classes&gt;:&lt;002_jalsalix classes&gt;:&lt;its dependencies&gt; com.aussom.host.RunScript [--native strlen=size_t:cstring] script.aus</pre>
 */
public final class RunScript {
    /** Package of the Native* classes the --native and --out options build. */
    private static final String STDLIB = "com.jalsalix.aussom.stdlib.";

    private RunScript() {
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        while (i + 2 < args.length && (args[i].equals("--native") || args[i].equals("--out")) && args[i + 1].contains("=")) {
            i += 2;
        }
        if (args.length != i + 1) {
            System.err.println("usage: RunScript [--native name=ret:arg,...] [--out name=bytes] <script file>");
            System.exit(2);
        }
        Engine engine = new Engine();
        engine.setScriptFileName(new File(args[i]).getName());
        engine.setScriptMode(true);
        Environment env = engine.getScriptEnvironment();
        for (int j = 0; j < i; j += 2) {
            String name = args[j + 1].substring(0, args[j + 1].indexOf('='));
            String spec = args[j + 1].substring(name.length() + 1);
            env.getLocals().add(name, args[j].equals("--out") ? nativeOut(env, Long.parseLong(spec)) : nativeFunction(env, name, spec));
        }
        AussomType r = engine.evalParsedScript(engine.parseScriptLine(Util.read(args[i]), 1));
        if (r != null && r.isEx()) {
            engine.getLogger().err("Uncaught " + r.getValueString());
            System.exit(1);
        }
    }

    /**
     * A NativeFunction for the C symbol name, typed by spec "ret:arg,..." (trailing "..." for a
     * variadic function), through PanamaFunctionType.parse and PanamaNativeFunction.wrap /
     * wrapVariadic.
     */
    private static AussomType nativeFunction(Environment env, String name, String spec) throws Exception {
        Linker linker = Linker.nativeLinker();
        String[] parts = spec.split(":", 2);
        List<AussomType> argTypes = new ArrayList<>();
        boolean variadic = false;
        for (String a : parts.length > 1 && !parts[1].isBlank() ? parts[1].split(",") : new String[0]) {
            if (a.trim().equals("...")) variadic = true;
            else argTypes.add(new AussomString(a.trim()));
        }
        Class<?> typeClass = Class.forName(STDLIB + "PanamaFunctionType");
        Object type = typeClass.getMethod("parse", Linker.class, AussomType.class, List.class, boolean.class, String.class)
                .invoke(null, linker, new AussomString(parts[0].trim()), argTypes, variadic, "--native " + name);
        MemorySegment symbol = linker.defaultLookup().find(name)
                .orElseThrow(() -> new IllegalArgumentException("--native: symbol '" + name + "' not found."));
        Class<?> fn = Class.forName(STDLIB + "PanamaNativeFunction");
        if (variadic) {
            return (AussomType) fn.getMethod("wrapVariadic", Environment.class, String.class, typeClass, Linker.class, MemorySegment.class)
                    .invoke(null, env, name, type, linker, symbol);
        }
        MethodHandle handle = linker.downcallHandle(symbol, (FunctionDescriptor) typeClass.getMethod("toFunctionDescriptor").invoke(type));
        return (AussomType) fn.getMethod("wrap", Environment.class, String.class, typeClass, MethodHandle.class)
                .invoke(null, env, name, type, handle);
    }

    /** A NativeOut of size bytes, in memory freed once unreachable. */
    private static AussomType nativeOut(Environment env, long size) throws Exception {
        return (AussomType) Class.forName(STDLIB + "PanamaNativeOut").getMethod("wrap", Environment.class, MemorySegment.class,
                        long.class, Class.forName(STDLIB + "PanamaNativeArena"), Class.forName(STDLIB + "PanamaSupport$TypeSpec"))
                .invoke(null, env, Arena.ofAuto().allocate(size), size, null, null);
    }
}
