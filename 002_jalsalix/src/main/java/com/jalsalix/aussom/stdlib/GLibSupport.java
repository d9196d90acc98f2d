/*
 * Binds GLib, GObject and GIO functions through the Java foreign-function API and wraps them as
 * static helpers for the script library. Each helper funnels into call(), which links a symbol
 * lazily from the three libraries, caches the handle by symbol name and turns any failure into an
 * aussomException whose message starts with the caller's prefix. GValue helpers first initialise a
 * zeroed GValue for a type token, then write or read it by its fundamental type, and finally unset
 * it. GVariant constructors sink their floating reference, and GError, GList, GPtrArray and GBytes
 * results are read directly from native memory. A static map keeps each main-loop source's
 * callback reachable between retainSource and releaseSource.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downcalls into libglib-2.0, libgobject-2.0 and libgio-2.0 for AussomGLib and the NativeHandle
 * cleaner. The trailing prefix argument starts the message of any error raised. Also keeps the
 * NativeCallback of each main-loop source alive until the source is removed.
 */
public class GLibSupport {
    /**
     * One native linker serves every downcall. The one-letter layouts are short aliases used when
     * building function descriptors.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    private static final AddressLayout P = ValueLayout.ADDRESS;
    private static final ValueLayout.OfInt I = ValueLayout.JAVA_INT;
    private static final ValueLayout.OfLong J = ValueLayout.JAVA_LONG;
    private static final ValueLayout.OfDouble D = ValueLayout.JAVA_DOUBLE;
    private static final ValueLayout.OfFloat F = ValueLayout.JAVA_FLOAT;
    private static final ValueLayout.OfByte B = ValueLayout.JAVA_BYTE;

    // Fundamental GType ids (G_TYPE_MAKE_FUNDAMENTAL(n) = n << 2).
    private static final long G_TYPE_INTERFACE = 2 << 2;
    private static final long G_TYPE_CHAR = 3 << 2;
    private static final long G_TYPE_UCHAR = 4 << 2;
    private static final long G_TYPE_BOOLEAN = 5 << 2;
    private static final long G_TYPE_INT = 6 << 2;
    private static final long G_TYPE_UINT = 7 << 2;
    private static final long G_TYPE_LONG = 8 << 2;
    private static final long G_TYPE_ULONG = 9 << 2;
    private static final long G_TYPE_INT64 = 10 << 2;
    private static final long G_TYPE_UINT64 = 11 << 2;
    private static final long G_TYPE_ENUM = 12 << 2;
    private static final long G_TYPE_FLAGS = 13 << 2;
    private static final long G_TYPE_FLOAT = 14 << 2;
    private static final long G_TYPE_DOUBLE = 15 << 2;
    private static final long G_TYPE_STRING = 16 << 2;
    private static final long G_TYPE_POINTER = 17 << 2;
    private static final long G_TYPE_BOXED = 18 << 2;
    private static final long G_TYPE_PARAM = 19 << 2;
    private static final long G_TYPE_OBJECT = 20 << 2;
    private static final long G_TYPE_VARIANT = 21 << 2;

    /** struct GValue { GType g_type; union { ... } data[2]; } */
    private static final MemoryLayout GVALUE = MemoryLayout.structLayout(
            J.withName("g_type"), MemoryLayout.sequenceLayout(2, J).withName("data"));

    /** The scalar GValue types: g_value_set_/g_value_get_ name suffix, C layout and signedness. */
    private static final Map<Long, PanamaSupport.TypeSpec> SCALARS = Map.ofEntries(
            scalar(G_TYPE_BOOLEAN, "boolean", I, false), scalar(G_TYPE_CHAR, "schar", B, false),
            scalar(G_TYPE_UCHAR, "uchar", B, true), scalar(G_TYPE_INT, "int", I, false),
            scalar(G_TYPE_UINT, "uint", I, true), scalar(G_TYPE_ENUM, "enum", I, false),
            scalar(G_TYPE_FLAGS, "flags", I, true), scalar(G_TYPE_LONG, "long", J, false),
            scalar(G_TYPE_ULONG, "ulong", J, true), scalar(G_TYPE_INT64, "int64", J, false),
            scalar(G_TYPE_UINT64, "uint64", J, true), scalar(G_TYPE_FLOAT, "float", F, false),
            scalar(G_TYPE_DOUBLE, "double", D, false));

    /** The pointer-valued GValue types and their g_value_set_/g_value_get_ name suffix. */
    private static final Map<Long, String> POINTERS = Map.of(G_TYPE_POINTER, "pointer", G_TYPE_OBJECT, "object",
            G_TYPE_INTERFACE, "object", G_TYPE_VARIANT, "variant", G_TYPE_BOXED, "boxed", G_TYPE_PARAM, "param");

    /**
     * Cached downcall handles, keyed by symbol name alone. The descriptor passed on a symbol's
     * first call is the one that stays linked, so every caller must use the same signature for a
     * given symbol.
     */
    private static final Map<String, MethodHandle> HANDLES = new ConcurrentHashMap<>();
    /**
     * Holding the callback here keeps it from being collected while GLib may still invoke it. The
     * entry lives from retainSource until releaseSource.
     */
    private static final Map<Integer, PanamaNativeCallback> RETAINED_SOURCES = new ConcurrentHashMap<>();
    /**
     * volatile makes the double-checked initialisation in libs() publish a fully built lookup.
     */
    private static volatile SymbolLookup libs;

    /**
     * Domain, code and message of a GError, copied out before the error is freed.
     */
    public static final class ErrorSnapshot {
        public final String domain;
        public final int code;
        public final String message;

        ErrorSnapshot(String domain, int code, String message) {
            this.domain = domain;
            this.code = code;
            this.message = message;
        }
    }

    // ---- library access ----

    private static SymbolLookup libs() {
        // The field is read once into a local, so the fast path costs a single volatile read. The
        // lock is taken only while the lookup is still unset.
        SymbolLookup l = libs;
        if (l == null) {
            synchronized (GLibSupport.class) {
                if (libs == null) {
                    // The lookups are chained in this order: glib first, then gobject, then gio.
                    // open() throws when a library is missing, so in that case libs stays null and
                    // the next call tries again.
                    libs = open("glib-2.0").or(open("gobject-2.0")).or(open("gio-2.0"));
                }
                l = libs;
            }
        }
        return l;
    }

    private static SymbolLookup open(String base) {
        // Linux soname, macOS and Windows names of the same library.
        for (String name : new String[] { "lib" + base + ".so.0", "lib" + base + ".0.dylib", "lib" + base + "-0.dll" }) {
            try {
                // The global arena keeps the library loaded for the life of the JVM, which the
                // cached handles depend on.
                return SymbolLookup.libraryLookup(name, Arena.global());
            } catch (IllegalArgumentException notHere) {
                // try the next name
            }
        }
        throw new IllegalStateException("GLib library '" + base + "' not found.");
    }

    private static MethodHandle handle(String symbol, FunctionDescriptor fd) {
        // Missing libraries and missing symbols surface here as IllegalStateException. call() then
        // rewraps it with the prefix.
        return HANDLES.computeIfAbsent(symbol, s -> LINKER.downcallHandle(
                libs().find(s).orElseThrow(() -> new IllegalStateException("Symbol '" + s + "' not found in GLib.")), fd));
    }

    private static Object call(String prefix, String symbol, FunctionDescriptor fd, Object... args) throws aussomException {
        try {
            // invokeWithArguments boxes the arguments and return value. Any Throwable, including a
            // missing library, becomes an aussomException such as "glib.x(): g_free() failed:
            // ...".
            return handle(symbol, fd).invokeWithArguments(args);
        } catch (Throwable t) {
            throw new aussomException(prefix + ": " + symbol + "() failed: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getName()), t);
        }
    }

    private static MemorySegment callP(String prefix, String symbol, FunctionDescriptor fd, Object... args) throws aussomException {
        return (MemorySegment) call(prefix, symbol, fd, args);
    }

    private static int callI(String prefix, String symbol, FunctionDescriptor fd, Object... args) throws aussomException {
        return (Integer) call(prefix, symbol, fd, args);
    }

    private static long callJ(String prefix, String symbol, FunctionDescriptor fd, Object... args) throws aussomException {
        return (Long) call(prefix, symbol, fd, args);
    }

    private static String stringOrNull(MemorySegment p) throws aussomException {
        // Both a Java null and the NULL address read as a null String.
        return (p == null || p.equals(MemorySegment.NULL)) ? null : PanamaSupport.readCString(p);
    }

    private static void requireNonNull(MemorySegment seg, String prefix) throws aussomException {
        if (seg == null || seg.equals(MemorySegment.NULL)) {
            throw new aussomException(prefix + ": Pointer is null.");
        }
    }

    // ---- handle checks ----

    public static MemorySegment requireHandleSegment(AussomType value, String prefix) throws aussomException {
        // A null from segmentOf is reported as "not a NativeHandle". A handle that wraps address 0
        // is rejected separately below.
        MemorySegment seg = PanamaSupport.segmentOf(value, prefix);
        if (seg == null) {
            throw new aussomException(prefix + ": Expected NativeHandle.");
        }
        if (seg.equals(MemorySegment.NULL)) {
            throw new aussomException(prefix + ": Handle is null.");
        }
        return seg;
    }

    public static MemorySegment requirePointerSegment(AussomType value, String prefix, boolean allowNull) throws aussomException {
        // A script null becomes the NULL pointer, which passes only when allowNull is set.
        MemorySegment seg = value instanceof AussomNull ? MemorySegment.NULL : PanamaSupport.segmentOf(value, prefix);
        if (seg == null) {
            throw new aussomException(prefix + ": Expected NativeHandle" + (allowNull ? " or null." : "."));
        }
        if (!allowNull && seg.equals(MemorySegment.NULL)) {
            throw new aussomException(prefix + ": Pointer must not be null.");
        }
        return seg;
    }

    public static boolean isOwnedHandle(AussomType value) {
        // A handle counts as owned only when its ownership string is exactly "owned".
        return value instanceof AussomObject
                && ((AussomObject) value).getExternObject() instanceof PanamaNativeHandle
                && "owned".equals(((PanamaNativeHandle) ((AussomObject) value).getExternObject()).getOwnership());
    }

    public static void requireOwnedHandle(AussomType value, String prefix) throws aussomException {
        if (!isOwnedHandle(value)) {
            throw new aussomException(prefix + ": Expected an owned NativeHandle.");
        }
    }

    // ---- objects, strings, errors ----

    public static MemorySegment refObject(MemorySegment seg, String prefix) throws aussomException {
        requireNonNull(seg, prefix);
        return callP(prefix, "g_object_ref", FunctionDescriptor.of(P, P), seg);
    }

    public static void unrefObject(MemorySegment seg, String prefix) throws aussomException {
        requireNonNull(seg, prefix);
        call(prefix, "g_object_unref", FunctionDescriptor.ofVoid(P), seg);
    }

    public static MemorySegment strdup(String text, String prefix) throws aussomException {
        // The confined arena frees the temporary C copy of text when the block ends. The g_strdup
        // result lives on the GLib heap and outlives it, so it must later go to gfree.
        try (Arena arena = Arena.ofConfined()) {
            return callP(prefix, "g_strdup", FunctionDescriptor.of(P, P), arena.allocateFrom(text));
        }
    }

    public static void gfree(MemorySegment seg, String prefix) throws aussomException {
        call(prefix, "g_free", FunctionDescriptor.ofVoid(P), seg);
    }

    public static int quarkFromString(String text, Arena arena, String prefix) throws aussomException {
        // The C string lives in the caller's arena; g_quark_from_string keeps its own copy of it.
        return callI(prefix, "g_quark_from_string", FunctionDescriptor.of(I, P), arena.allocateFrom(text));
    }

    public static MemorySegment errorNew(String domain, int code, String message, String prefix) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            // The domain name is turned into a quark first. Both temporary strings are released
            // when the try block closes.
            int quark = quarkFromString(domain, arena, prefix);
            return callP(prefix, "g_error_new_literal", FunctionDescriptor.of(P, I, I, P), quark, code, arena.allocateFrom(message));
        }
    }

    public static String errorDomainName(long quark, String prefix) throws aussomException {
        // The quark is narrowed back to a 32-bit int for the GQuark parameter.
        return stringOrNull(callP(prefix, "g_quark_to_string", FunctionDescriptor.of(P, I), (int) quark));
    }

    public static boolean hasError(GLibNativeGErrorOut out) {
        // A non-NULL GError* in the slot means some call stored an error there.
        return !out.getSegment().get(P, 0).equals(MemorySegment.NULL);
    }

    public static ErrorSnapshot snapshotError(GLibNativeGErrorOut out, String prefix) throws aussomException {
        MemorySegment err = out.getSegment().get(P, 0);
        // The slot must hold an error, so callers test hasError() first.
        requireNonNull(err, prefix);
        return snapshot(err, prefix);
    }

    /** struct GError { GQuark domain; gint code; gchar *message; } */
    private static ErrorSnapshot snapshot(MemorySegment err, String prefix) throws aussomException {
        // The view spans two 4-byte ints and then the message pointer at offset 8, which is 16
        // bytes on a 64-bit platform.
        MemorySegment e = err.reinterpret(8 + P.byteSize());
        int quark = e.get(I, 0);
        int code = e.get(I, 4);
        String message = stringOrNull(e.get(P, 8));
        // The quark is read signed and widened as unsigned before the name lookup. A NULL message
        // becomes "".
        return new ErrorSnapshot(errorDomainName(Integer.toUnsignedLong(quark), prefix), code, message == null ? "" : message);
    }

    public static void clear(GLibNativeGErrorOut out, String prefix) throws aussomException {
        // The slot itself (GError**) is passed, so GLib frees the error and resets the slot, and
        // hasError() turns false afterwards.
        call(prefix, "g_clear_error", FunctionDescriptor.ofVoid(P), out.getSegment());
    }

    // ---- types, signals, properties ----

    public static long typeFromInstance(MemorySegment instance, String prefix) throws aussomException {
        requireNonNull(instance, prefix);
        // G_TYPE_FROM_INSTANCE: instance->g_class->g_type.
        MemorySegment klass = instance.reinterpret(P.byteSize()).get(P, 0);
        requireNonNull(klass, prefix);
        return klass.reinterpret(J.byteSize()).get(J, 0);
    }

    public static String typeNameFromInstance(MemorySegment instance, String prefix) throws aussomException {
        long gtype = typeFromInstance(instance, prefix);
        return stringOrNull(callP(prefix, "g_type_name", FunctionDescriptor.of(P, J), gtype));
    }

    public static int signalLookup(String name, long gtype, Arena arena, String prefix) throws aussomException {
        // g_signal_lookup returns 0 for a name the type does not have, which is turned into an
        // error here.
        int id = callI(prefix, "g_signal_lookup", FunctionDescriptor.of(I, P, J), arena.allocateFrom(name), gtype);
        if (id == 0) {
            throw new aussomException(prefix + ": Unknown signal '" + name + "'.");
        }
        return id;
    }

    public static long connectSignal(MemorySegment instance, String signal, MemorySegment callback, MemorySegment userData, int flags, String prefix) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment name = arena.allocateFrom(signal);
            // The name is checked first, so an unknown signal is an error here rather than a GLib
            // warning.
            boolean known = callI(prefix, "g_signal_parse_name", FunctionDescriptor.of(I, P, J, P, P, I),
                    name, typeFromInstance(instance, prefix), arena.allocate(I), arena.allocate(I), 0) != 0;
            // An unknown name skips the connect and takes the same error path as a refused
            // connect. The destroy notify is NULL, so GLib never releases userData.
            long id = !known ? 0 : callJ(prefix, "g_signal_connect_data", FunctionDescriptor.of(J, P, P, P, P, P, I),
                    instance, name, callback, userData, MemorySegment.NULL, flags);
            if (id == 0) {
                throw new aussomException(prefix + ": Cannot connect to signal '" + signal + "' of type '" + typeNameFromInstance(instance, prefix) + "'.");
            }
            return id;
        }
    }

    public static void disconnectSignal(MemorySegment instance, long handlerId, String prefix) throws aussomException {
        call(prefix, "g_signal_handler_disconnect", FunctionDescriptor.ofVoid(P, J), instance, handlerId);
    }

    public static void signalEmitv(MemorySegment instance, int signalId, int detail, MemorySegment args, MemorySegment ret, String prefix) throws aussomException {
        call(prefix, "g_signal_emitv", FunctionDescriptor.ofVoid(P, I, I, P), args, signalId, detail, ret);
    }

    /** GParamSpec of the property, from the instance's class; value_type is at offset 24. */
    private static MemorySegment findProperty(MemorySegment instance, String name, Arena arena, String prefix) throws aussomException {
        requireNonNull(instance, prefix);
        // The class pointer is read from the instance's first field, as in typeFromInstance.
        MemorySegment klass = instance.reinterpret(P.byteSize()).get(P, 0);
        MemorySegment pspec = callP(prefix, "g_object_class_find_property", FunctionDescriptor.of(P, P, P), klass, arena.allocateFrom(name));
        if (pspec.equals(MemorySegment.NULL)) {
            throw new aussomException(prefix + ": Unknown property '" + name + "' on type '" + typeNameFromInstance(instance, prefix) + "'.");
        }
        // 32 bytes is enough to read the 8-byte value_type at offset 24.
        return pspec.reinterpret(32);
    }

    private static void initPropertyValue(MemorySegment gvalue, MemorySegment pspec, String type, Arena arena, String prefix) throws aussomException {
        // The default "pointer" means the property's own type, so object properties come back as
        // handles without naming their type.
        if ("pointer".equals(type)) {
            // g_value_init expects a zeroed GValue, so the memory is cleared before the type is
            // set.
            gvalue.fill((byte) 0);
            call(prefix, "g_value_init", FunctionDescriptor.of(P, P, J), gvalue, pspec.get(J, 24));
        } else {
            initGValueExt(gvalue, type, arena, prefix);
        }
    }

    public static AussomType getProperty(Environment env, MemorySegment instance, String name, String type, String wrapType, String prefix) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            // An unknown property fails here, before any GValue exists that would need unsetting.
            MemorySegment pspec = findProperty(instance, name, arena, prefix);
            MemorySegment gvalue = arena.allocate(GVALUE);
            initPropertyValue(gvalue, pspec, type, arena, prefix);
            try {
                call(prefix, "g_object_get_property", FunctionDescriptor.ofVoid(P, P, P), instance, arena.allocateFrom(name), gvalue);
                // Pointer results are wrapped from g_value_get_*, which adds no reference. The
                // unset in finally then drops the GValue's own reference or string even when
                // reading throws.
                return readGValue(env, gvalue, type, wrapType, prefix);
            } finally {
                unsetGValueExt(gvalue, prefix);
            }
        }
    }

    public static void setProperty(MemorySegment instance, String name, AussomType value, String type, String prefix) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment pspec = findProperty(instance, name, arena, prefix);
            MemorySegment gvalue = arena.allocate(GVALUE);
            initPropertyValue(gvalue, pspec, type, arena, prefix);
            try {
                // The value is written before the set call, and GLib reads it from the GValue. The
                // finally block always unsets it, so nothing the GValue holds is left behind.
                writeGValue(gvalue, type, value, arena, prefix);
                call(prefix, "g_object_set_property", FunctionDescriptor.ofVoid(P, P, P), instance, arena.allocateFrom(name), gvalue);
            } finally {
                unsetGValueExt(gvalue, prefix);
            }
        }
    }

    public static MemorySegment bindProperty(MemorySegment source, String sourceProperty, MemorySegment target, String targetProperty, int flags, String prefix) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            // Both names are checked first, so a misspelt property raises "Unknown property" with
            // its type name rather than a failed binding.
            findProperty(source, sourceProperty, arena, prefix);
            findProperty(target, targetProperty, arena, prefix);
            MemorySegment binding = callP(prefix, "g_object_bind_property", FunctionDescriptor.of(P, P, P, P, P, I),
                    source, arena.allocateFrom(sourceProperty), target, arena.allocateFrom(targetProperty), flags);
            if (binding.equals(MemorySegment.NULL)) {
                throw new aussomException(prefix + ": Cannot bind '" + sourceProperty + "' to '" + targetProperty + "'.");
            }
            return binding;
        }
    }

    public static long resolveGTypeByNameExt(String name, Arena arena, String prefix) throws aussomException {
        // g_type_from_name returns 0 for a type that is not registered yet.
        long gtype = callJ(prefix, "g_type_from_name", FunctionDescriptor.of(J, P), arena.allocateFrom(name));
        if (gtype == 0) {
            // A type is registered on first use of its get_type function, e.g. GCancellable ->
            // g_cancellable_get_type.
            String fn = getTypeFunctionName(name);
            // The get_type function is searched in the three GLib libraries, then in the linker's
            // default lookup. A type defined elsewhere still ends as "Unknown GType".
            Optional<MemorySegment> sym = libs().find(fn).or(() -> LINKER.defaultLookup().find(fn));
            if (sym.isPresent()) {
                try {
                    // invokeExact needs the exact (long) return type that the descriptor declares.
                    gtype = (long) LINKER.downcallHandle(sym.get(), FunctionDescriptor.of(J)).invokeExact();
                } catch (Throwable t) {
                    throw new aussomException(prefix + ": " + fn + "() failed: " + t.getMessage(), t);
                }
            }
        }
        if (gtype == 0) {
            throw new aussomException(prefix + ": Unknown GType '" + name + "'.");
        }
        return gtype;
    }

    private static String getTypeFunctionName(String typeName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < typeName.length(); i++) {
            char c = typeName.charAt(i);
            // An underscore goes before an uppercase letter that follows a lowercase one, or that
            // starts a new word after an uppercase run. For example, "GFileIcon" gives g, _file,
            // _icon, which is "g_file_icon_get_type".
            if (Character.isUpperCase(c) && i > 0) {
                char prev = typeName.charAt(i - 1);
                boolean nextLower = i + 1 < typeName.length() && Character.isLowerCase(typeName.charAt(i + 1));
                if (Character.isLowerCase(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.append("_get_type").toString();
    }

    public static MemorySegment objectNewWithProperties(long gtype, int count, MemorySegment names, MemorySegment values, String prefix) throws aussomException {
        // names and values are caller-built C arrays holding count entries each.
        return callP(prefix, "g_object_new_with_properties", FunctionDescriptor.of(P, J, I, P, P), gtype, count, names, values);
    }

    // ---- GValue ----

    public static MemoryLayout gvalueLayout() {
        return GVALUE;
    }

    /**
     * The TypeSpec's display name doubles as the g_value_set_/g_value_get_ suffix, and its layout
     * is the C type of the set argument and the get result.
     */
    private static Map.Entry<Long, PanamaSupport.TypeSpec> scalar(long gtype, String name, ValueLayout layout, boolean unsigned) {
        PanamaSupport.TypeSpec spec = new PanamaSupport.TypeSpec(PanamaSupport.TypeSpec.Kind.SCALAR, layout, name);
        spec.unsigned = unsigned;
        return Map.entry(gtype, spec);
    }

    private static long gtypeForToken(String token, Arena arena, String prefix) throws aussomException {
        // Short tokens map straight to fundamental types. Any other token, such as "GCancellable"
        // or "gchararray", is resolved by name.
        switch (token) {
            case "bool": case "boolean": return G_TYPE_BOOLEAN;
            case "char": return G_TYPE_CHAR;
            case "uchar": return G_TYPE_UCHAR;
            case "int": return G_TYPE_INT;
            case "uint": return G_TYPE_UINT;
            case "long": return G_TYPE_LONG;
            case "ulong": return G_TYPE_ULONG;
            case "int64": return G_TYPE_INT64;
            case "uint64": return G_TYPE_UINT64;
            case "float": return G_TYPE_FLOAT;
            case "double": return G_TYPE_DOUBLE;
            case "string": return G_TYPE_STRING;
            case "pointer": return G_TYPE_POINTER;
            case "object": return G_TYPE_OBJECT;
            case "variant": return G_TYPE_VARIANT;
            default: return resolveGTypeByNameExt(token, arena, prefix);
        }
    }

    /**
     * Zero the GValue and initialise it for the type the token names: a short token ("int",
     * "string", "object", ...) or any registered GType name ("gchararray", "GCancellable", ...).
     */
    public static void initGValueExt(MemorySegment gvalue, String token, Arena arena, String prefix) throws aussomException {
        long gtype = gtypeForToken(token, arena, prefix);
        // The GValue is cleared before the call because g_value_init expects a zeroed GValue.
        gvalue.fill((byte) 0);
        call(prefix, "g_value_init", FunctionDescriptor.of(P, P, J), gvalue, gtype);
    }

    public static void unsetGValueExt(MemorySegment gvalue, String prefix) throws aussomException {
        // A g_type of 0 means the GValue was never initialised, so the unset call is skipped for
        // it.
        if (gvalue.get(J, 0) != 0) {
            call(prefix, "g_value_unset", FunctionDescriptor.ofVoid(P), gvalue);
        }
    }

    private static long fundamentalOf(MemorySegment gvalue, String prefix) throws aussomException {
        long gtype = gvalue.get(J, 0);
        if (gtype == 0) {
            throw new aussomException(prefix + ": GValue is not initialised.");
        }
        // Dispatch uses the fundamental type. For example, a GCancellable GValue reports
        // G_TYPE_OBJECT and so goes through g_value_set_object.
        return callJ(prefix, "g_type_fundamental", FunctionDescriptor.of(J, J), gtype);
    }

    /**
     * Store a script value into an initialised GValue, by the GValue's fundamental type.
     */
    public static void writeGValue(MemorySegment gvalue, String token, AussomType value, Arena arena, String prefix) throws aussomException {
        long fund = fundamentalOf(gvalue, prefix);
        // The two maps share no keys, and strings are in neither, so exactly one branch below
        // applies or the type is unsupported.
        PanamaSupport.TypeSpec scalar = SCALARS.get(fund);
        String pointer = POINTERS.get(fund);
        if (scalar != null) {
            // The symbol is built from the suffix: G_TYPE_INT gives g_value_set_int with an int
            // argument. Each symbol is always called with the same descriptor, which keeps the
            // handle cache consistent.
            call(prefix, "g_value_set_" + scalar.displayName, FunctionDescriptor.ofVoid(P, scalar.layout), gvalue,
                    PanamaSupport.convertScalarArg(scalar, value, prefix));
        } else if (pointer != null) {
            call(prefix, "g_value_set_" + pointer, FunctionDescriptor.ofVoid(P, P), gvalue, requirePointerSegment(value, prefix, true));
        } else if (fund == G_TYPE_STRING) {
            MemorySegment s;
            // A script null stores a NULL string. A text value is copied into the caller's arena
            // before g_value_set_string reads it.
            if (value instanceof AussomNull) s = MemorySegment.NULL;
            else if (value instanceof AussomString) s = arena.allocateFrom(((AussomString) value).getValue());
            else throw new aussomException(prefix + ": Expected string or null for a string GValue.");
            call(prefix, "g_value_set_string", FunctionDescriptor.ofVoid(P, P), gvalue, s);
        } else {
            throw new aussomException(prefix + ": Unsupported GValue type for '" + token + "'.");
        }
    }

    /**
     * Read an initialised GValue as a script value, by its fundamental type. Objects, pointers
     * and boxed values become borrowed NativeHandles named wrapType.
     */
    public static AussomType readGValue(Environment env, MemorySegment gvalue, String token, String wrapType, String prefix) throws aussomException {
        long fund = fundamentalOf(gvalue, prefix);
        PanamaSupport.TypeSpec scalar = SCALARS.get(fund);
        String pointer = POINTERS.get(fund);
        if (scalar != null) {
            AussomType v = PanamaSupport.fromScalarResult(scalar,
                    call(prefix, "g_value_get_" + scalar.displayName, FunctionDescriptor.of(scalar.layout, P), gvalue), prefix);
            // Booleans come back through the int layout as an AussomInt and are turned into a bool
            // here: 0 gives false, and anything else gives true.
            return fund == G_TYPE_BOOLEAN ? new AussomBool(((AussomInt) v).getValue() != 0) : v;
        } else if (pointer != null) {
            // Variants and param specs are named by their own type.
            String name = fund == G_TYPE_VARIANT ? "GVariant*" : fund == G_TYPE_PARAM ? "GParamSpec*" : wrapType;
            // The handle is borrowed: g_value_get_* adds no reference, so the handle is valid only
            // while something else keeps the target alive.
            return PanamaNativeHandle.wrap(env, callP(prefix, "g_value_get_" + pointer, FunctionDescriptor.of(P, P), gvalue), name);
        } else if (fund == G_TYPE_STRING) {
            String s = stringOrNull(callP(prefix, "g_value_get_string", FunctionDescriptor.of(P, P), gvalue));
            return s == null ? new AussomNull() : new AussomString(s);
        }
        throw new aussomException(prefix + ": Unsupported GValue type for '" + token + "'.");
    }

    public static void valueCopyInto(MemorySegment dest, MemorySegment src, String prefix) throws aussomException {
        // The arguments are passed in g_value_copy's (src, dest) order, the reverse of this
        // method's parameters.
        call(prefix, "g_value_copy", FunctionDescriptor.ofVoid(P, P), src, dest);
    }

    // ---- main loop and sources ----

    public static int mainContextIterate(boolean mayBlock, String prefix) throws aussomException {
        // NULL selects the default main context. The result is nonzero when an iteration
        // dispatched any source.
        return callI(prefix, "g_main_context_iteration", FunctionDescriptor.of(I, P, I), MemorySegment.NULL, mayBlock ? 1 : 0);
    }

    public static boolean mainContextPending(String prefix) throws aussomException {
        return callI(prefix, "g_main_context_pending", FunctionDescriptor.of(I, P), MemorySegment.NULL) != 0;
    }

    public static int timeoutAddFull(int priority, int intervalMs, MemorySegment callback, String prefix) throws aussomException {
        // The data and destroy notify are NULL, so nothing here keeps the callback alive. Callers
        // pair the returned id with retainSource.
        return callI(prefix, "g_timeout_add_full", FunctionDescriptor.of(I, I, I, P, P, P),
                priority, intervalMs, callback, MemorySegment.NULL, MemorySegment.NULL);
    }

    public static int idleAddFull(int priority, MemorySegment callback, String prefix) throws aussomException {
        return callI(prefix, "g_idle_add_full", FunctionDescriptor.of(I, I, P, P, P),
                priority, callback, MemorySegment.NULL, MemorySegment.NULL);
    }

    /**
     * Remove a source of the default context. An id that is not (or no longer) attached gives
     * false, without GLib's critical warning.
     */
    public static boolean sourceRemove(int sourceId, String prefix) throws aussomException {
        // The lookup runs first so that an unknown id returns false, and g_source_remove is only
        // ever given an attached id.
        MemorySegment source = callP(prefix, "g_main_context_find_source_by_id", FunctionDescriptor.of(P, P, I), MemorySegment.NULL, sourceId);
        if (source.equals(MemorySegment.NULL)) {
            return false;
        }
        return callI(prefix, "g_source_remove", FunctionDescriptor.of(I, I), sourceId) != 0;
    }

    public static void retainSource(int sourceId, PanamaNativeCallback callback) {
        // A second put for the same id replaces the earlier callback.
        RETAINED_SOURCES.put(sourceId, callback);
    }

    public static void releaseSource(int sourceId) {
        RETAINED_SOURCES.remove(sourceId);
    }

    public static int sourceRetentionSize() {
        return RETAINED_SOURCES.size();
    }

    // ---- GVariant ----

    /** The constructors return floating references; sinking them makes the handle own one. */
    private static MemorySegment sink(MemorySegment variant, String prefix) throws aussomException {
        requireNonNull(variant, prefix);
        return callP(prefix, "g_variant_ref_sink", FunctionDescriptor.of(P, P), variant);
    }

    /** A GVariant constructor call for glib.fn(), its floating reference sunk. */
    private static MemorySegment variantNew(String fn, String symbol, FunctionDescriptor fd, Object... args) throws aussomException {
        String prefix = "glib." + fn + "()";
        // The error prefix comes from the script function name, for example
        // "glib.variantNewBool()".
        return sink(callP(prefix, symbol, fd, args), prefix);
    }

    public static MemorySegment variantNewBool(boolean v) throws aussomException {
        return variantNew("variantNewBool", "g_variant_new_boolean", FunctionDescriptor.of(P, I), v ? 1 : 0);
    }

    public static MemorySegment variantNewInt32(int v) throws aussomException {
        return variantNew("variantNewInt32", "g_variant_new_int32", FunctionDescriptor.of(P, I), v);
    }

    public static MemorySegment variantNewInt64(long v) throws aussomException {
        return variantNew("variantNewInt64", "g_variant_new_int64", FunctionDescriptor.of(P, J), v);
    }

    public static MemorySegment variantNewUint32(int v) throws aussomException {
        return variantNew("variantNewUint32", "g_variant_new_uint32", FunctionDescriptor.of(P, I), v);
    }

    public static MemorySegment variantNewUint64(long v) throws aussomException {
        return variantNew("variantNewUint64", "g_variant_new_uint64", FunctionDescriptor.of(P, J), v);
    }

    public static MemorySegment variantNewDouble(double v) throws aussomException {
        return variantNew("variantNewDouble", "g_variant_new_double", FunctionDescriptor.of(P, D), v);
    }

    public static MemorySegment variantNewString(String text, Arena arena) throws aussomException {
        return variantNew("variantNewString", "g_variant_new_string", FunctionDescriptor.of(P, P), arena.allocateFrom(text));
    }

    public static MemorySegment variantNewTuple(MemorySegment[] children, Arena arena) throws aussomException {
        // At least one slot is allocated so an empty tuple still has a valid array address, while
        // the length passed stays 0.
        MemorySegment arr = arena.allocate(P, Math.max(1, children.length));
        for (int i = 0; i < children.length; i++) {
            arr.setAtIndex(P, i, children[i]);
        }
        return variantNew("variantNewTuple", "g_variant_new_tuple", FunctionDescriptor.of(P, P, J), arr, (long) children.length);
    }

    public static MemorySegment variantNewStrv(String[] strings, Arena arena) throws aussomException {
        MemorySegment arr = arena.allocate(P, Math.max(1, strings.length));
        for (int i = 0; i < strings.length; i++) {
            // Each string is copied into the caller's arena, so the arena must stay open until
            // g_variant_new_strv returns.
            arr.setAtIndex(P, i, arena.allocateFrom(strings[i]));
        }
        return variantNew("variantNewStringArray", "g_variant_new_strv", FunctionDescriptor.of(P, P, J), arr, (long) strings.length);
    }

    public static MemorySegment variantParse(String type, String text, Arena arena, String prefix) throws aussomException {
        MemorySegment typeSeg = MemorySegment.NULL;
        if (type != null) {
            typeSeg = arena.allocateFrom(type);
            // An invalid type string is rejected before parsing. A null type lets g_variant_parse
            // infer the type.
            if (callI(prefix, "g_variant_type_string_is_valid", FunctionDescriptor.of(I, P), typeSeg) == 0) {
                throw new aussomException(prefix + ": Invalid GVariant type string '" + type + "'.");
            }
        }
        MemorySegment errSlot = arena.allocate(P);
        // The error slot must start as NULL before a GError-reporting call.
        errSlot.set(P, 0, MemorySegment.NULL);
        MemorySegment result = callP(prefix, "g_variant_parse", FunctionDescriptor.of(P, P, P, P, P, P),
                typeSeg, arena.allocateFrom(text), MemorySegment.NULL, MemorySegment.NULL, errSlot);
        MemorySegment err = errSlot.get(P, 0);
        if (!err.equals(MemorySegment.NULL)) {
            // The snapshot copies the message before g_error_free releases the memory it lives in.
            ErrorSnapshot snap = snapshot(err, prefix);
            call(prefix, "g_error_free", FunctionDescriptor.ofVoid(P), err);
            throw new aussomException(prefix + ": " + snap.message);
        }
        requireNonNull(result, prefix);
        return result;
    }

    /** g_variant_get_* for glib.fn(), once the variant is checked to be of the given type. */
    private static Object variantGet(MemorySegment variant, String type, String fn, String symbol, ValueLayout layout) throws aussomException {
        String actual = variantGetTypeString(variant);
        // The type is checked first, so a mismatch is a script error. For example, variantGetInt32
        // on an "x" variant reports that it is "of type 'x', not 'i'".
        if (!type.equals(actual)) {
            throw new aussomException("glib." + fn + "(): GVariant is of type '" + actual + "', not '" + type + "'.");
        }
        return call("glib." + fn + "()", symbol, FunctionDescriptor.of(layout, P), variant);
    }

    public static String variantGetTypeString(MemorySegment variant) throws aussomException {
        return PanamaSupport.readCString(callP("glib.variantGetType()", "g_variant_get_type_string", FunctionDescriptor.of(P, P), variant));
    }

    public static boolean variantGetBool(MemorySegment variant) throws aussomException {
        return (Integer) variantGet(variant, "b", "variantGetBool", "g_variant_get_boolean", I) != 0;
    }

    public static int variantGetInt32(MemorySegment variant) throws aussomException {
        return (Integer) variantGet(variant, "i", "variantGetInt32", "g_variant_get_int32", I);
    }

    public static long variantGetInt64(MemorySegment variant) throws aussomException {
        return (Long) variantGet(variant, "x", "variantGetInt64", "g_variant_get_int64", J);
    }

    public static long variantGetUint32(MemorySegment variant) throws aussomException {
        // The raw int is widened as unsigned: -1 comes back as 4294967295.
        return Integer.toUnsignedLong((Integer) variantGet(variant, "u", "variantGetUint32", "g_variant_get_uint32", I));
    }

    public static long variantGetUint64(MemorySegment variant) throws aussomException {
        // No unsigned widening here, so values above Long.MAX_VALUE come back negative.
        return (Long) variantGet(variant, "t", "variantGetUint64", "g_variant_get_uint64", J);
    }

    public static double variantGetDouble(MemorySegment variant) throws aussomException {
        return (Double) variantGet(variant, "d", "variantGetDouble", "g_variant_get_double", D);
    }

    public static String variantGetString(MemorySegment variant, Arena arena) throws aussomException {
        String type = variantGetTypeString(variant);
        // Type strings "s", "o" and "g" are all string-backed and read the same way.
        if (!type.equals("s") && !type.equals("o") && !type.equals("g")) {
            throw new aussomException("glib.variantGetString(): GVariant is of type '" + type + "', not a string.");
        }
        MemorySegment length = arena.allocate(J);
        // The length out-parameter is ignored; the text is read up to its NUL terminator.
        return PanamaSupport.readCString(callP("glib.variantGetString()", "g_variant_get_string", FunctionDescriptor.of(P, P, P), variant, length));
    }

    public static long variantNChildren(MemorySegment variant) throws aussomException {
        return callJ("glib.variantNChildren()", "g_variant_n_children", FunctionDescriptor.of(J, P), variant);
    }

    public static MemorySegment variantGetChildValue(MemorySegment variant, long index) throws aussomException {
        long n = variantNChildren(variant);
        // The index is checked against the child count, so a bad index raises an error with the
        // count instead of reaching GLib.
        if (index < 0 || index >= n) {
            throw new aussomException("glib.variantGetChildValue(): Index " + index + " out of range (" + n + " children).");
        }
        return callP("glib.variantGetChildValue()", "g_variant_get_child_value", FunctionDescriptor.of(P, P, J), variant, index);
    }

    public static MemorySegment variantRef(MemorySegment variant) throws aussomException {
        return callP("glib.variantRef()", "g_variant_ref", FunctionDescriptor.of(P, P), variant);
    }

    public static void variantUnref(MemorySegment variant) throws aussomException {
        call("glib.variantUnref()", "g_variant_unref", FunctionDescriptor.ofVoid(P), variant);
    }

    // ---- GIO ----

    public static String filePeekPath(MemorySegment file, String prefix) throws aussomException {
        // The peeked path is owned by the GFile and is copied into a Java String here. fileGetPath
        // instead returns new memory that must go to gfree.
        return stringOrNull(callP(prefix, "g_file_peek_path", FunctionDescriptor.of(P, P), file));
    }

    public static MemorySegment fileGetPath(MemorySegment file, String prefix) throws aussomException {
        return callP(prefix, "g_file_get_path", FunctionDescriptor.of(P, P), file);
    }

    public static MemorySegment fileNewForPath(String path, Arena arena, String prefix) throws aussomException {
        return callP(prefix, "g_file_new_for_path", FunctionDescriptor.of(P, P), arena.allocateFrom(path));
    }

    public static MemorySegment themedIconNew(String name, Arena arena, String prefix) throws aussomException {
        return callP(prefix, "g_themed_icon_new", FunctionDescriptor.of(P, P), arena.allocateFrom(name));
    }

    public static MemorySegment fileIconNew(MemorySegment file, String prefix) throws aussomException {
        return callP(prefix, "g_file_icon_new", FunctionDescriptor.of(P, P), file);
    }

    public static MemorySegment cancellableNew(String prefix) throws aussomException {
        return callP(prefix, "g_cancellable_new", FunctionDescriptor.of(P));
    }

    public static void cancellableCancel(MemorySegment cancellable, String prefix) throws aussomException {
        call(prefix, "g_cancellable_cancel", FunctionDescriptor.ofVoid(P), cancellable);
    }

    public static boolean cancellableIsCancelled(MemorySegment cancellable, String prefix) throws aussomException {
        return callI(prefix, "g_cancellable_is_cancelled", FunctionDescriptor.of(I, P), cancellable) != 0;
    }

    // ---- containers ----

    public static int hashTableSize(MemorySegment table, String prefix) throws aussomException {
        return callI(prefix, "g_hash_table_size", FunctionDescriptor.of(I, P), table);
    }

    public static MemorySegment hashTableLookup(MemorySegment table, MemorySegment key, String prefix) throws aussomException {
        return callP(prefix, "g_hash_table_lookup", FunctionDescriptor.of(P, P, P), table, key);
    }

    public static MemorySegment hashTableGetKeys(MemorySegment table, String prefix) throws aussomException {
        return callP(prefix, "g_hash_table_get_keys", FunctionDescriptor.of(P, P), table);
    }

    public static void hashTableUnref(MemorySegment table, String prefix) throws aussomException {
        call(prefix, "g_hash_table_unref", FunctionDescriptor.ofVoid(P), table);
    }

    public static int listLength(MemorySegment list, String prefix) throws aussomException {
        return callI(prefix, "g_list_length", FunctionDescriptor.of(I, P), list);
    }

    /** The data of the n-th element. */
    public static MemorySegment listNth(MemorySegment list, int n, String prefix) throws aussomException {
        // g_list_nth_data returns NULL when n is past the end.
        return callP(prefix, "g_list_nth_data", FunctionDescriptor.of(P, P, I), list, n);
    }

    public static void listFree(MemorySegment list, String prefix) throws aussomException {
        call(prefix, "g_list_free", FunctionDescriptor.ofVoid(P), list);
    }

    public static MemorySegment listAppend(MemorySegment list, MemorySegment data, String prefix) throws aussomException {
        // g_list_append returns the head of the list, which is the new element when the list was
        // NULL, so callers must keep the returned value.
        return callP(prefix, "g_list_append", FunctionDescriptor.of(P, P, P), list, data);
    }

    public static int slistLength(MemorySegment list, String prefix) throws aussomException {
        return callI(prefix, "g_slist_length", FunctionDescriptor.of(I, P), list);
    }

    public static MemorySegment slistNth(MemorySegment list, int n, String prefix) throws aussomException {
        return callP(prefix, "g_slist_nth_data", FunctionDescriptor.of(P, P, I), list, n);
    }

    public static void slistFree(MemorySegment list, String prefix) throws aussomException {
        call(prefix, "g_slist_free", FunctionDescriptor.ofVoid(P), list);
    }

    public static MemorySegment slistAppend(MemorySegment list, MemorySegment data, String prefix) throws aussomException {
        return callP(prefix, "g_slist_append", FunctionDescriptor.of(P, P, P), list, data);
    }

    /** struct GPtrArray { gpointer *pdata; guint len; } */
    public static int ptrArrayLength(MemorySegment array, String prefix) throws aussomException {
        requireNonNull(array, prefix);
        // len sits right after the pdata pointer, at offset 8 on a 64-bit platform.
        return array.reinterpret(P.byteSize() + I.byteSize()).get(I, P.byteSize());
    }

    public static MemorySegment ptrArrayIndex(MemorySegment array, int index, String prefix) throws aussomException {
        int len = ptrArrayLength(array, prefix);
        if (index < 0 || index >= len) {
            throw new aussomException(prefix + ": Index " + index + " out of range (length " + len + ").");
        }
        MemorySegment pdata = array.reinterpret(P.byteSize()).get(P, 0);
        // pdata is resized to len pointers so that getAtIndex stays within the checked bounds.
        return pdata.reinterpret(P.byteSize() * len).getAtIndex(P, index);
    }

    public static void ptrArrayUnref(MemorySegment array, String prefix) throws aussomException {
        call(prefix, "g_ptr_array_unref", FunctionDescriptor.ofVoid(P), array);
    }

    public static void strfreev(MemorySegment array, String prefix) throws aussomException {
        call(prefix, "g_strfreev", FunctionDescriptor.ofVoid(P), array);
    }

    /**
     * Copy the contents of a GBytes into a new script Buffer.
     */
    public static AussomType bytesToBuffer(Environment env, MemorySegment bytes, String prefix) throws aussomException {
        byte[] data;
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment size = arena.allocate(J);
            MemorySegment ptr = callP(prefix, "g_bytes_get_data", FunctionDescriptor.of(P, P, P), bytes, size);
            long n = size.get(J, 0);
            // A zero size or NULL data gives an empty array. Otherwise the bytes are copied, so
            // the Buffer does not depend on the GBytes staying alive.
            data = (n == 0 || ptr.equals(MemorySegment.NULL)) ? new byte[0] : ptr.reinterpret(n).toArray(ValueLayout.JAVA_BYTE);
        }
        AussomObject buffer = env.getEngine().instantiateObject("Buffer");
        ((ABuffer) buffer.getExternObject()).setBuffer(data);
        return buffer;
    }

    public static void bytesUnref(MemorySegment bytes, String prefix) throws aussomException {
        call(prefix, "g_bytes_unref", FunctionDescriptor.ofVoid(P), bytes);
    }
}
