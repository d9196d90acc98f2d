package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;

/**
 * A slot that native code writes a result into. valueType decides which readers are allowed.
 * Pointer readers dereference the address stored at offset 0.
 */
public class PanamaNativeOut {
    private MemorySegment segment;
    private long size;
    private PanamaNativeArena ownerArena;
    private PanamaSupport.TypeSpec valueType;

    /**
     * Create a native out wrapper object.
     * @param env Environment
     * @param segment MemorySegment
     * @param size Size.
     * @param ownerArena Arena that owns this segment.
     * @param valueType Optional value type used by load helpers.
     * @return AussomType object.
     * @throws aussomException If the wrapper cannot be instantiated.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, long size, PanamaNativeArena ownerArena, PanamaSupport.TypeSpec valueType) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeOut");
        PanamaNativeOut wrapper = (PanamaNativeOut) obj.getExternObject();
        wrapper.segment = segment;
        wrapper.size = size;
        wrapper.ownerArena = ownerArena;
        wrapper.valueType = valueType;
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    public long getSize() {
        return size;
    }

    public PanamaSupport.TypeSpec getValueType() {
        return valueType;
    }

    /**
     * Convert this out slot to a NativeBuffer view.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType result.
     * @throws aussomException If conversion fails.
     */
    public AussomType buffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        return PanamaNativeBuffer.wrap(env, this.segment, this.size, this.ownerArena, false);
    }

    /**
     * Read scalar value.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType result.
     * @throws aussomException If type is not scalar.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.valueType.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("NativeOut.get(): This out value is not configured for scalar reads.");
        }
        // Reads the scalar stored at offset 0 of the slot using valueType's layout.
        return PanamaSupport.toAussomFieldValue(env, new PanamaSupport.FieldInfo("value", this.valueType, this.valueType.layout, 0), this.segment, 0);
    }

    /**
     * Read pointer value as handle object.
     * @param env Environment
     * @param args Arg list [?type]
     * @return AussomType result.
     * @throws aussomException If type is not pointer.
     */
    public AussomType getHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER && this.valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING) {
            throw new aussomException("NativeOut.getHandle(): This out value is not configured for pointer reads.");
        }
        String typeName = PanamaSupport.optionalStringArg(args, 0, this.valueType.displayName, "NativeOut.getHandle()");
        // The stored address comes back as a zero-length segment. The handle is non-owning, so
        // nothing is freed for it.
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        return PanamaNativeHandle.wrap(env, ptr, typeName);
    }

    /**
     * Read pointer string value.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType result.
     * @throws aussomException If type is not a pointer/cstring.
     */
    public AussomType getString(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING && this.valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER) {
            throw new aussomException("NativeOut.getString(): This out value is not configured for pointer reads.");
        }
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        return new AussomString(PanamaSupport.readCString(ptr));
    }

    /**
     * Read owned pointer result as NativeHandle.
     * @param env Environment
     * @param args Arg list [?typeName, ?nullable]
     * @return AussomType result.
     * @throws aussomException If type is not pointer.
     */
    public AussomType getOwnedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER && this.valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING) {
            throw new aussomException("NativeOut.getOwnedHandle(): This out value is not configured for pointer reads.");
        }

        String typeName = PanamaSupport.optionalStringArg(args, 0, this.valueType.displayName, "NativeOut.getOwnedHandle()");
        boolean nullable = PanamaSupport.optionalBoolArg(args, 1, true, "NativeOut.getOwnedHandle()");
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);

        if (!nullable && (ptr == null || ptr.equals(MemorySegment.NULL))) {
            throw new aussomException("NativeOut.getOwnedHandle(): Returned pointer for type '" + typeName + "' must not be null.");
        }
        // The caller takes ownership, but no free kind is passed, so no cleaner is registered.
        return PanamaNativeHandle.wrap(env, ptr, typeName, "owned", nullable);
    }

    /**
     * Read pointer value as struct.
     * @param env Environment
     * @param args Arg list [layout, ?owned]
     * @return AussomType result.
     * @throws aussomException If type is not pointer.
     */
    public AussomType getStruct(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (this.valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER) {
            throw new aussomException("NativeOut.getStruct(): This out value is not configured for pointer reads.");
        }

        if (args.isEmpty() ||
                !(args.get(0) instanceof AussomObject) ||
                !(((AussomObject) args.get(0)).getExternObject() instanceof PanamaNativeStructLayout)) {
            throw new aussomException("NativeOut.getStruct(): Expected NativeStructLayout as first argument.");
        }

        PanamaNativeStructLayout layout = (PanamaNativeStructLayout) ((AussomObject) args.get(0)).getExternObject();
        boolean owned = PanamaSupport.optionalBoolArg(args, 1, false, "NativeOut.getStruct()");
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        if (ptr == null || ptr.equals(MemorySegment.NULL)) {
            throw new aussomException("NativeOut.getStruct(): Pointer out slot is null.");
        }

        // The stored pointer is zero-length until it is reinterpreted to the layout size. The
        // struct view uses no arena.
        MemorySegment view = ptr.reinterpret(layout.getLayout().byteSize());
        return PanamaNativeStruct.wrap(env, layout, view, null, owned);
    }

    /**
     * Load a native array from this out pointer.
     * @param env Environment
     * @param args Arg list [type, length]
     * @return AussomType result.
     * @throws aussomException If load fails.
     */
    public AussomType getArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaSupport.TypeSpec elemSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "NativeOut.getArray()");
        if (elemSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("NativeOut.getArray(): Only scalar element arrays are supported.");
        }

        // A length of 0 or less, or a NULL stored pointer, yields an empty list.
        long length = ((AussomInt) args.get(1)).getValue();
        AussomList ret = new AussomList();
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        if (length <= 0 || ptr == null || ptr.equals(MemorySegment.NULL)) {
            return ret;
        }

        long elemSize = elemSpec.layout.byteSize();
        // The view is widened to elemSize * length. For example, 4-byte ints with length 3 give 12
        // bytes. Each element is read at i * elemSize.
        MemorySegment arr = ptr.reinterpret(elemSize * length);
        for (long i = 0; i < length; i++) {
            ret.add(PanamaSupport.toAussomFieldValue(env, new PanamaSupport.FieldInfo("value", elemSpec, elemSpec.layout, i * elemSize), arr, 0));
        }

        return ret;
    }

    /**
     * Load a string array from this out pointer.
     * @param env Environment
     * @param args Arg list [?length, ?nullTerminated]
     * @return AussomType result.
     * @throws aussomException If load fails.
     */
    public AussomType getStringArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        Long length = null;
        if (args.size() > 0 && !(args.get(0) instanceof AussomNull)) {
            length = ((AussomInt) args.get(0)).getValue();
        }
        boolean nullTerminated = PanamaSupport.optionalBoolArg(args, 1, false, "NativeOut.getStringArray()");
        if (length == null && !nullTerminated) {
            throw new aussomException("NativeOut.getStringArray(): Provide a length or set nullTerminated.");
        }

        AussomList ret = new AussomList();
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        if (ptr == null || ptr.equals(MemorySegment.NULL)) {
            return ret;
        }

        long ptrSize = ValueLayout.ADDRESS.byteSize();
        // With no length, the view is made unbounded, and the loop stops only at a NULL entry.
        // Without that terminator, it reads past the array.
        long viewSize = (length != null) ? (ptrSize * length) : Long.MAX_VALUE;
        MemorySegment arr = ptr.reinterpret(viewSize);
        for (long i = 0; length == null || i < length; i++) {
            MemorySegment sp = arr.get(ValueLayout.ADDRESS, i * ptrSize);
            if (sp == null || sp.equals(MemorySegment.NULL)) {
                // With a length, a NULL entry becomes an empty string so positions stay aligned.
                // When nullTerminated is set, a NULL ends the list even before length is reached.
                if (nullTerminated) {
                    break;
                }
                ret.add(new AussomString(""));
                continue;
            }
            ret.add(new AussomString(PanamaSupport.readCString(sp)));
        }

        return ret;
    }

    /**
     * Load a pointer/handle array from this out pointer.
     * @param env Environment
     * @param args Arg list [length, ?typeName]
     * @return AussomType result.
     * @throws aussomException If load fails.
     */
    public AussomType getHandleArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        long length = ((AussomInt) args.get(0)).getValue();
        String typeName = PanamaSupport.optionalStringArg(args, 1, "pointer", "NativeOut.getHandleArray()");

        AussomList ret = new AussomList();
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        if (length <= 0 || ptr == null || ptr.equals(MemorySegment.NULL)) {
            return ret;
        }

        long ptrSize = ValueLayout.ADDRESS.byteSize();
        // Each element is pointer-sized. For example, length 4 on a 64-bit platform gives a
        // 32-byte view. Entries become borrowed handles.
        MemorySegment arr = ptr.reinterpret(ptrSize * length);
        for (long i = 0; i < length; i++) {
            MemorySegment ep = arr.get(ValueLayout.ADDRESS, i * ptrSize);
            ret.add(PanamaNativeHandle.wrap(env, ep, typeName));
        }

        return ret;
    }

    /**
     * Load a struct array from this out pointer.
     * @param env Environment
     * @param args Arg list [layout, length]
     * @return AussomType result.
     * @throws aussomException If load fails.
     */
    public AussomType getStructArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (args.isEmpty() ||
                !(args.get(0) instanceof AussomObject) ||
                !(((AussomObject) args.get(0)).getExternObject() instanceof PanamaNativeStructLayout)) {
            throw new aussomException("NativeOut.getStructArray(): Expected NativeStructLayout as first argument.");
        }

        PanamaNativeStructLayout layout = (PanamaNativeStructLayout) ((AussomObject) args.get(0)).getExternObject();
        long length = ((AussomInt) args.get(1)).getValue();

        AussomList ret = new AussomList();
        MemorySegment ptr = this.segment.get(ValueLayout.ADDRESS, 0);
        if (length <= 0 || ptr == null || ptr.equals(MemorySegment.NULL)) {
            return ret;
        }

        long elemSize = layout.getLayout().byteSize();
        MemorySegment arr = ptr.reinterpret(elemSize * length);
        for (long i = 0; i < length; i++) {
            // Each struct is a slice of the one array view, not owned, so structs share memory
            // with the native array.
            MemorySegment view = arr.asSlice(i * elemSize, elemSize);
            ret.add(PanamaNativeStruct.wrap(env, layout, view, null, false));
        }

        return ret;
    }

}
