/*
 * Exposes a bound native function to Aussom scripts as a NativeFunction object and runs calls on
 * it. The wrap factory stores a prebuilt downcall handle for fixed-arity functions. The
 * wrapVariadic factory instead stores a linker and symbol, so call can link a new handle each time
 * from the types given for the trailing arguments. call checks the argument count and converts
 * each script value through appendConvertedArg inside a temporary confined arena. It then invokes
 * the handle, reports any error recorded by callbacks that were passed in, and maps the native
 * result back to an Aussom value by its return kind. The temporary arena is closed in a finally
 * block after each call.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are obtained as the extern object of an engine-created NativeFunction, so the fields
 * are filled in by the static factories after construction rather than by a constructor.
 */
public class PanamaNativeFunction {
    private String symbolName;
    private PanamaFunctionType functionType;
    /**
     * Set only by wrap; it stays null for variadic wrappers, whose handle is linked per call
     * instead.
     */
    private MethodHandle methodHandle;
    /**
     * Set only by wrapVariadic; call reads this and variadicSymbolSegment only when the function
     * type is variadic.
     */
    private Linker variadicLinker;
    private MemorySegment variadicSymbolSegment;

    /**
     * Create a native function wrapper object.
     * @param env Environment
     * @param symbolName Symbol name.
     * @param functionType Function type.
     * @param methodHandle Native method handle.
     * @return AussomType object.
     * @throws aussomException If the wrapper cannot be instantiated.
     */
    public static AussomType wrap(Environment env, String symbolName, PanamaFunctionType functionType, MethodHandle methodHandle) throws aussomException {
        // The engine creates both the script object and its extern object; the cast relies on
        // NativeFunction being backed by this class.
        AussomObject obj = env.getEngine().instantiateObject("NativeFunction");
        PanamaNativeFunction wrapper = (PanamaNativeFunction) obj.getExternObject();
        wrapper.symbolName = symbolName;
        wrapper.functionType = functionType;
        wrapper.methodHandle = methodHandle;
        return obj;
    }

    /**
     * Create a variadic native function wrapper that binds the exact call site.
     * @param env Environment
     * @param symbolName Symbol name.
     * @param functionType Function type definition.
     * @param linker Linker used for call binding.
     * @param symbolSegment Symbol memory segment.
     * @return AussomType wrapper object.
     * @throws aussomException If wrapper creation fails.
     */
    public static AussomType wrapVariadic(Environment env, String symbolName, PanamaFunctionType functionType, Linker linker, MemorySegment symbolSegment) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeFunction");
        PanamaNativeFunction wrapper = (PanamaNativeFunction) obj.getExternObject();
        wrapper.symbolName = symbolName;
        wrapper.functionType = functionType;
        wrapper.variadicLinker = linker;
        wrapper.variadicSymbolSegment = symbolSegment;
        return obj;
    }

    /**
     * Variadic call alias.
     * @param env Environment
     * @param args Function args [list].
     * @return AussomType result.
     * @throws aussomException If invocation fails.
     */
    public AussomType callv(Environment env, ArrayList<AussomType> args) throws aussomException {
        return this.call(env, args);
    }

    /**
     * Invoke the function.
     * @param env Environment
     * @param args Arg list [arg]
     * @throws aussomException If function invocation fails.
     */
    public AussomType call(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The single script argument must be an AussomList holding the native arguments in
        // declaration order.
        AussomList listArgs = (AussomList) args.get(0);
        List<AussomType> values = listArgs.getValue();
        boolean variadic = functionType.isVariadic();
        int fixedCount = functionType.getFixedArgCount();

        // Fixed-arity functions get an exact count check from PanamaSupport, while variadic ones
        // only need at least fixedCount values. For example, with fixedCount 1, calls with 1, 2 or
        // 3 values pass but a call with 0 values is rejected.
        if (!variadic) {
            PanamaSupport.ensureArgCount("NativeFunction.call()", functionType, values);
        } else if (values.size() < fixedCount) {
            // The message pluralizes by count, so fixedCount 1 gives "1 argument" and fixedCount 2
            // gives "2 arguments".
            throw new aussomException("NativeFunction.call(): Variadic function expected at least " + fixedCount + " argument" + (fixedCount == 1 ? "" : "s") + " but found " + values.size() + ".");
        }
        ArrayList<Object> javaArgs = new ArrayList<>();
        // Callbacks passed as arguments are collected here so their recorded errors can be checked
        // after the native call returns.
        ArrayList<PanamaNativeCallback> usedCallbacks = new ArrayList<>();
        ArrayList<PanamaSupport.TypeSpec> tailTypes = new ArrayList<>();
        PanamaNativeArena tempArenaWrapper = null;

        try {
            // Strings and pointer buffers converted for this call are allocated in this confined
            // arena, which the finally block closes. Native code therefore must not keep those
            // pointers after the call returns.
            tempArenaWrapper = (PanamaNativeArena) ((AussomObject) PanamaNativeArena.wrap(env, Arena.ofConfined(), true)).getExternObject();
            for (int i = 0; i < fixedCount; i++) {
                PanamaSupport.TypeSpec spec = functionType.getArgTypes().get(i);
                AussomType value = values.get(i);
                appendConvertedArg(spec, value, javaArgs, usedCallbacks, tempArenaWrapper);
            }

            if (variadic) {
                for (int i = fixedCount; i < values.size(); i++) {
                    AussomType tailEntry = values.get(i);
                    if (!(tailEntry instanceof AussomList)) {
                        // The reported index is 1-based within the tail: with fixedCount 2, the
                        // value at list index 3 is reported as variadic argument 2.
                        throw new aussomException("NativeFunction.call(): Variadic argument " + (i - fixedCount + 1) + " must be a [type, value] list.");
                    }
                    List<AussomType> pair = ((AussomList) tailEntry).getValue();
                    if (pair.size() != 2) {
                        throw new aussomException("NativeFunction.call(): Variadic argument " + (i - fixedCount + 1) + " must be a two-element list of the form [type, value].");
                    }
                    PanamaSupport.TypeSpec rawSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), pair.get(0), "NativeFunction.call()");
                    // The promoted spec is used both for the descriptor and for the conversion, so
                    // the Java value always matches the layout the handle is linked with.
                    PanamaSupport.TypeSpec promoted = PanamaSupport.promoteVariadicType(rawSpec);
                    tailTypes.add(promoted);
                    appendConvertedArg(promoted, pair.get(1), javaArgs, usedCallbacks, tempArenaWrapper);
                }
            }

            MethodHandle handle;
            if (variadic) {
                FunctionDescriptor desc = functionType.toVariadicFunctionDescriptor(tailTypes);
                // The handle is linked per call because tail types may differ between calls.
                // firstVariadicArg(fixedCount) tells the linker where the variadic part of the
                // signature begins.
                handle = variadicLinker.downcallHandle(variadicSymbolSegment, desc, Linker.Option.firstVariadicArg(fixedCount));
            } else {
                handle = methodHandle;
            }

            PanamaSupport.TypeSpec returnType = functionType.getReturnType();
            if (returnType.isCompositeRecord()) {
                // Struct-returning downcall handles take a SegmentAllocator as their first
                // parameter. It is inserted at index 0 after all conversions, and an automatic
                // arena is used so the returned struct outlives the temporary arena.
                javaArgs.add(0, Arena.ofAuto());
            }

            Object result = handle.invokeWithArguments(javaArgs);
            // Only the first callback with a recorded error is reported. Its cause is peeked
            // before its message is consumed, so the thrown exception can carry both.
            for (PanamaNativeCallback usedCallback : usedCallbacks) {
                Throwable cbCause = usedCallback.peekLastInvocationThrowable();
                String cbError = usedCallback.consumeLastInvocationError();
                if (cbError != null) {
                    throw new aussomException("NativeFunction.call(): Native callback invocation failed. " + cbError, cbCause);
                }
            }
            if (functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.VOID) {
                return new AussomNull();
            } else if (functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
                return PanamaSupport.fromScalarResult(functionType.getReturnType(), result, "NativeFunction.call()");
            } else if (functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.CSTRING) {
                // A NULL char pointer maps to Aussom null instead of being read as a string.
                return ((MemorySegment) result).equals(MemorySegment.NULL) ? new AussomNull() : new AussomString(PanamaSupport.readCString((MemorySegment) result));
            } else if (functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.POINTER) {
                // The size stays 0 unless the pointer type names a target with a layout, in which
                // case the buffer gets that layout's byte size.
                long size = 0;
                if (functionType.getReturnType().targetType != null && functionType.getReturnType().targetType.layout != null) {
                    size = functionType.getReturnType().targetType.layout.byteSize();
                }
                return PanamaNativeBuffer.wrap(env, (MemorySegment) result, size, null, false);
            } else if (functionType.getReturnType().isCompositeRecord()) {
                // Widen the returned segment to the full struct size if needed.
                MemorySegment seg = (MemorySegment) result;
                long need = functionType.getReturnType().layout.byteSize();
                // The segment is only widened when it is smaller than the struct layout; a large
                // enough segment is used as-is.
                if (seg.byteSize() < need) seg = seg.reinterpret(need);
                return PanamaNativeStruct.wrap(env, functionType.getReturnType().structLayout, seg, null, true);
            } else {
                throw new aussomException("NativeFunction.call(): Unsupported return type '" + functionType.getReturnType().displayName + "'.");
            }
        } catch (aussomException ae) {
            // Errors already raised as aussomException pass through unchanged. Anything else,
            // including failures thrown by invokeWithArguments, is wrapped with the symbol name,
            // using the exception class name when there is no message.
            throw ae;
        } catch (Throwable t) {
            throw new aussomException("NativeFunction.call(): In native function '" + symbolName + "' invocation exception: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getName()), t);
        } finally {
            if (tempArenaWrapper != null) {
                try {
                    // Close failures are swallowed so they cannot replace the call's result or the
                    // exception already being thrown.
                    tempArenaWrapper.close(env, new ArrayList<>());
                } catch (Throwable ignored) {
                    // ignore cleanup failure
                }
            }
        }
    }

    /**
     * Append a converted argument to the Java invocation arg list.
     * @param spec Parsed native type spec.
     * @param value Aussom value.
     * @param javaArgs Java arg list.
     * @param usedCallbacks Callback list collecting any NativeCallback arguments.
     * @param tempArenaWrapper Temporary arena for string/pointer/callback conversion.
     * @throws aussomException If conversion fails.
     */
    private void appendConvertedArg(PanamaSupport.TypeSpec spec, AussomType value, ArrayList<Object> javaArgs, ArrayList<PanamaNativeCallback> usedCallbacks, PanamaNativeArena tempArenaWrapper) throws aussomException {
        // A callback is recorded before its type is checked, so it is tracked even when conversion
        // of that same argument then fails.
        if (value instanceof AussomObject &&
                ((AussomObject) value).getExternObject() instanceof PanamaNativeCallback) {
            usedCallbacks.add((PanamaNativeCallback) ((AussomObject) value).getExternObject());
        }

        if (spec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
            javaArgs.add(PanamaSupport.convertScalarArg(spec, value, "NativeFunction.call()"));
        } else if (spec.kind == PanamaSupport.TypeSpec.Kind.CSTRING ||
                spec.kind == PanamaSupport.TypeSpec.Kind.POINTER) {
            // C strings and pointers share one conversion path, and any memory it allocates is
            // tied to this call's temporary arena.
            javaArgs.add(PanamaSupport.convertPointerArg(spec, value, tempArenaWrapper, "NativeFunction.call()"));
        } else if (spec.isCompositeRecord()) {
            if (!(value instanceof AussomObject) ||
                    !(((AussomObject) value).getExternObject() instanceof PanamaNativeStruct)) {
                throw new aussomException("NativeFunction.call(): " + spec.displayName + " arguments must be NativeStruct objects.");
            }
            // A struct argument is passed as the struct object's existing segment; no copy is made
            // here.
            javaArgs.add(((PanamaNativeStruct) ((AussomObject) value).getExternObject()).getSegment());
        } else {
            throw new aussomException("NativeFunction.call(): Unsupported argument type '" + spec.displayName + "'.");
        }
    }

    /**
     * Get the bound symbol name.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType result.
     */
    public AussomType symbol(Environment env, ArrayList<AussomType> args) {
        return new AussomString(symbolName);
    }

    /**
     * Get the signature as a map.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType result.
     */
    public AussomType signature(Environment env, ArrayList<AussomType> args) {
        // The returned map is built entirely by PanamaSupport from the stored function type.
        return PanamaSupport.signatureMap(functionType);
    }
}
