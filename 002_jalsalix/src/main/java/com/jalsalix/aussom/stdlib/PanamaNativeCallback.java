/*
 * Turns a script function into a C function pointer. wrap checks the signature, binds invoke to
 * the new object and asks the native linker for an upcall stub allocated in the given arena;
 * getSegment hands out the stub address while that arena is open. When C calls the stub, invoke
 * converts each native argument with toAussom, runs the script function, and converts its result
 * back to the declared return type. A failure never leaves invoke: it is stored in the two
 * volatile fields and replaced by zero's value, and a caller that wants to report it reads
 * consumeLastInvocationError after the native call.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * A script function that C code can call (script class NativeCallback): an upcall stub in a
 * NativeArena. An exception thrown by the script function must not cross into C, so it is
 * recorded, a zero value is returned to C, and the caller reports it after the native call.
 */
public class PanamaNativeCallback {
    /**
     * Method handle for invoke(Object[]), looked up once and bound to each instance in wrap.
     */
    private static final MethodHandle INVOKE;

    static {
        try {
            // The lookup is made from inside this class, so it has access to the private invoke
            // method.
            INVOKE = MethodHandles.lookup().findVirtual(PanamaNativeCallback.class, "invoke",
                    MethodType.methodType(Object.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            // A failed lookup leaves the class unusable, so it fails at initialization.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Environment env;
    private PanamaFunctionType functionType;
    private AussomCallback function;
    private PanamaNativeArena arena;
    private MemorySegment stub;
    /**
     * Volatile so that a failure written on whatever thread runs the upcall is seen by the thread
     * that reads it after the native call returns.
     */
    private volatile String lastInvocationError;
    private volatile Throwable lastInvocationThrowable;

    /**
     * Create the upcall stub for a script function with the given C signature. The stub lives as
     * long as the arena.
     */
    public static AussomType wrap(Environment env, PanamaFunctionType functionType, AussomCallback function, PanamaNativeArena arena) throws aussomException {
        // Checked before any object is instantiated, so a closed arena fails early.
        arena.ensureOpen("NativeCallback");
        // invoke converts results only as void, scalar or address, and the stub is built from the
        // fixed arguments alone.
        if (functionType.isVariadic() || functionType.getReturnType().isCompositeRecord()) {
            throw new aussomException("NativeCallback: Variadic and struct-returning callbacks are not supported.");
        }
        AussomObject obj = env.getEngine().instantiateObject("NativeCallback");
        PanamaNativeCallback cb = (PanamaNativeCallback) obj.getExternObject();
        cb.env = env;
        cb.functionType = functionType;
        cb.function = function;
        cb.arena = arena;
        FunctionDescriptor desc = functionType.toFunctionDescriptor();
        // bindTo fixes the receiver, asCollector gathers exactly getArgTypes().size() native
        // arguments into the Object[], and asType boxes primitive arguments and casts or unboxes
        // the Object result. For example, a (int, double) -> int signature gives invoke {Integer,
        // Double}, and its Integer result is unboxed to int; a void signature discards the result.
        MethodHandle target = INVOKE.bindTo(cb)
                .asCollector(Object[].class, functionType.getArgTypes().size())
                .asType(desc.toMethodType());
        // The stub is freed when the arena closes.
        cb.stub = Linker.nativeLinker().upcallStub(target, desc, arena.getArena());
        return obj;
    }

    public MemorySegment getSegment(String prefix) throws aussomException {
        // The stub address is only valid while its arena is alive.
        arena.ensureOpen(prefix);
        return stub;
    }

    public Throwable peekLastInvocationThrowable() {
        return lastInvocationThrowable;
    }

    /**
     * The last recorded failure, cleared by this call.
     */
    public String consumeLastInvocationError() {
        // Returns null when nothing failed since the last call, and clears both fields so the next
        // native call starts clean.
        String err = lastInvocationError;
        lastInvocationError = null;
        lastInvocationThrowable = null;
        return err;
    }

    /**
     * Called by the upcall stub with the native arguments boxed.
     */
    private Object invoke(Object[] nativeArgs) {
        // Read before the try so the catch block can still build a zero of the right type.
        PanamaSupport.TypeSpec ret = functionType.getReturnType();
        try {
            AussomList args = new AussomList();
            for (int i = 0; i < nativeArgs.length; i++) {
                // nativeArgs has one entry per fixed argument type, in order, because of the
                // asCollector count in wrap.
                args.add(toAussom(functionType.getArgTypes().get(i), nativeArgs[i]));
            }
            AussomType result = function.call(env, args);
            // A script-level exception comes back as a value rather than being thrown; only its
            // text is kept, with no Java throwable.
            if (result != null && result.isEx()) {
                lastInvocationError = (result instanceof AussomException) ? ((AussomException) result).getText() : result.getValueString();
                lastInvocationThrowable = null;
                return zero(ret);
            }
            // For a void signature this null is dropped by the asType adaptation.
            if (ret.kind == PanamaSupport.TypeSpec.Kind.VOID) {
                return null;
            }
            if (ret.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
                // A missing result counts as script null, which convertScalarArg rejects for every
                // scalar type; the thrown error ends in the catch below and returns zero.
                return PanamaSupport.convertScalarArg(ret, result == null ? new AussomNull() : result, "NativeCallback");
            }
            // No arena is passed, so a string result fails here; only null or a native object can
            // come back as an address.
            return PanamaSupport.convertPointerArg(ret, result == null ? new AussomNull() : result, null, "NativeCallback");
        } catch (Throwable t) {
            // Everything is caught, because the JVM terminates when an exception escapes an upcall
            // into C.
            lastInvocationThrowable = t;
            // Falls back to the exception class name when there is no message.
            lastInvocationError = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            return zero(ret);
        }
    }

    private AussomType toAussom(PanamaSupport.TypeSpec spec, Object value) throws aussomException {
        switch (spec.kind) {
            case SCALAR:
                return PanamaSupport.fromScalarResult(spec, value, "NativeCallback");
            case CSTRING: {
                MemorySegment p = (MemorySegment) value;
                // A NULL char pointer becomes script null rather than an error.
                return p.equals(MemorySegment.NULL) ? new AussomNull() : new AussomString(PanamaSupport.readCString(p));
            }
            case POINTER: {
                MemorySegment p = (MemorySegment) value;
                // A typed pointer ("int*") is a NativeBuffer over its target; an untyped one a
                // borrowed NativeHandle that can be passed on to other native calls.
                if (spec.targetType != null && spec.targetType.layout != null) {
                    // The buffer size comes from the pointee, so "int*" gives a 4-byte view. With
                    // no owner arena, the buffer does no open check.
                    return PanamaNativeBuffer.wrap(env, p, spec.targetType.layout.byteSize(), null, false);
                }
                return PanamaNativeHandle.wrap(env, p, spec.displayName);
            }
            default:
                // Covers STRUCT and UNION; VOID never reaches here because
                // PanamaFunctionType.parse rejects it as an argument type.
                return PanamaNativeStruct.wrap(env, spec.structLayout, (MemorySegment) value, null, false);
        }
    }

    /**
     * The box must match the carrier exactly or the unboxing in the asType adaptation fails. For
     * example, a float return gets 0f, not 0d; address returns get NULL.
     */
    private static Object zero(PanamaSupport.TypeSpec spec) {
        if (spec.kind == PanamaSupport.TypeSpec.Kind.VOID) return null;
        if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) return MemorySegment.NULL;
        Class<?> c = ((ValueLayout) spec.layout).carrier();
        if (c == boolean.class) return false;
        if (c == byte.class) return (byte) 0;
        if (c == short.class) return (short) 0;
        if (c == char.class) return (char) 0;
        if (c == int.class) return 0;
        if (c == long.class) return 0L;
        if (c == float.class) return 0f;
        // Double is the only carrier left at this point.
        return 0d;
    }
}
