/*
 * Conversion layer between script values and the foreign-function API. Type names or struct layout
 * objects become TypeSpec values through parseTypeSpec, and those specs then drive both
 * directions. convertScalarArg and convertPointerArg turn script values into the Java carriers a
 * downcall or upcall handle expects. fromScalarResult, toAussomFieldValue and readCString turn
 * native results and memory back into script values. segmentOf lists which native wrapper classes
 * can stand in for an address. Each helper takes a caller prefix, so error messages name the
 * script method that failed.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Shared helpers of the Panama classes: argument checks, native type specs, and conversions
 * between Aussom values and native memory.
 */
public class PanamaSupport {

    /**
     * A parsed native type. Scalars carry the C layout of the linker; cstring and pointer are
     * addresses; struct and union carry the layout of a NativeStructLayout.
     */
    public static class TypeSpec {
        /**
         * VOID has no layout; SCALAR holds a ValueLayout; CSTRING and POINTER hold
         * ValueLayout.ADDRESS; STRUCT and UNION hold the record layout and set structLayout.
         */
        public enum Kind { VOID, SCALAR, CSTRING, POINTER, STRUCT, UNION }

        /**
         * Public and mutable: parseTypeName and parseTypeSpec set targetType, unsigned and
         * structLayout after construction.
         */
        public Kind kind;
        public MemoryLayout layout;
        public String displayName;
        /** Pointee of a "T*" pointer, or null. */
        public TypeSpec targetType;
        /**
         * Set only for STRUCT and UNION, by parseTypeSpec.
         */
        public PanamaNativeStructLayout structLayout;
        /** True for the unsigned integer scalars, which are read back without sign. */
        public boolean unsigned;

        public TypeSpec(Kind kind, MemoryLayout layout, String displayName) {
            this.kind = kind;
            this.layout = layout;
            this.displayName = displayName;
        }

        /**
         * Lets callers reject by-value records, as PanamaNativeCallback.wrap does for returns.
         */
        public boolean isCompositeRecord() {
            return kind == Kind.STRUCT || kind == Kind.UNION;
        }
    }

    /**
     * One named field of a record (or a single value slot) at a byte offset.
     */
    public static class FieldInfo {
        public final String name;
        public final TypeSpec type;
        /**
         * The layout the value is read with; for records, its byteSize gives the size of the
         * nested slice.
         */
        public final MemoryLayout layout;
        /**
         * Bytes from the start of the record. It is 0 for union fields, and it is the caller's
         * offset for the single slot that NativeBuffer.get builds.
         */
        public final long offset;

        public FieldInfo(String name, TypeSpec type, MemoryLayout layout, long offset) {
            this.name = name;
            this.type = type;
            this.layout = layout;
            this.offset = offset;
        }
    }

    public static PanamaNativeArena expectArena(AussomType value, String prefix) throws aussomException {
        // Accepts only a script object whose extern object is a NativeArena wrapper.
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeArena) {
            return (PanamaNativeArena) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeArena object.");
    }

    public static String optionalStringArg(List<AussomType> args, int idx, String def, String prefix) throws aussomException {
        // idx is zero-based while the message is one-based, so idx 0 is reported as "Argument 1".
        // A missing or null argument yields the default.
        if (idx >= args.size() || args.get(idx) instanceof AussomNull) {
            return def;
        }
        if (!(args.get(idx) instanceof AussomString)) {
            throw new aussomException(prefix + ": Argument " + (idx + 1) + " must be a string or null.");
        }
        return ((AussomString) args.get(idx)).getValue();
    }

    public static boolean optionalBoolArg(List<AussomType> args, int idx, boolean def, String prefix) throws aussomException {
        if (idx >= args.size() || args.get(idx) instanceof AussomNull) {
            return def;
        }
        // Numbers are not accepted as bools here, unlike in convertScalarArg.
        if (!(args.get(idx) instanceof AussomBool)) {
            throw new aussomException(prefix + ": Argument " + (idx + 1) + " must be a bool or null.");
        }
        return ((AussomBool) args.get(idx)).getValue();
    }

    public static void ensureArgCount(String prefix, PanamaFunctionType type, List<AussomType> values) throws aussomException {
        int expected = type.getArgTypes().size();
        // Requires an exact match with the fixed argument count. For example, 1 expected and 2
        // given reads "Expected 1 argument but found 2."
        if (values.size() != expected) {
            throw new aussomException(prefix + ": Expected " + expected + " argument" + (expected == 1 ? "" : "s") + " but found " + values.size() + ".");
        }
    }

    /**
     * Parse a type given as a name ("void", "cstring", "pointer", "T*", a C scalar such as "int",
     * "unsigned int", "size_t", "double", or a fixed-width name such as "int32" / "uint8_t") or as a
     * NativeStructLayout object (struct or union).
     */
    public static TypeSpec parseTypeSpec(Linker linker, AussomType value, String prefix) throws aussomException {
        // Record layouts are checked first; any other non-string value is an error.
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeStructLayout) {
            PanamaNativeStructLayout sl = (PanamaNativeStructLayout) ((AussomObject) value).getExternObject();
            TypeSpec spec = new TypeSpec(sl.isUnion() ? TypeSpec.Kind.UNION : TypeSpec.Kind.STRUCT, sl.getLayout(), sl.getName());
            spec.structLayout = sl;
            return spec;
        }
        if (!(value instanceof AussomString)) {
            throw new aussomException(prefix + ": Type must be a type name string or a NativeStructLayout.");
        }
        return parseTypeName(linker, ((AussomString) value).getValue(), prefix);
    }

    static TypeSpec parseTypeName(Linker linker, String raw, String prefix) throws aussomException {
        // Whitespace is normalized, so " unsigned   int " becomes "unsigned int"; a null name is
        // treated as empty.
        String name = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        switch (name) {
            // These three names return early; "pointer" and "void*" are untyped pointers with a
            // null targetType.
            case "void":
                return new TypeSpec(TypeSpec.Kind.VOID, null, name);
            case "cstring":
                return new TypeSpec(TypeSpec.Kind.CSTRING, ValueLayout.ADDRESS, name);
            case "pointer":
            case "void*":
                return new TypeSpec(TypeSpec.Kind.POINTER, ValueLayout.ADDRESS, name);
            default:
                break;
        }
        // Recursive, so "int**" is a POINTER to "int*", which is a POINTER to "int". The recursive
        // call's trim removes the space left by a name such as "char *".
        if (name.endsWith("*")) {
            TypeSpec spec = new TypeSpec(TypeSpec.Kind.POINTER, ValueLayout.ADDRESS, name);
            spec.targetType = parseTypeName(linker, name.substring(0, name.length() - 1), prefix);
            return spec;
        }

        // Fixed-width names map to Java layouts of that exact size, while C names go through the
        // linker's canonical layouts, whose sizes follow the platform ABI.
        boolean unsigned = false;
        MemoryLayout layout;
        switch (name) {
            case "int8": case "int8_t": case "schar": case "signed char": layout = ValueLayout.JAVA_BYTE; break;
            case "uint8": case "uint8_t": case "uchar": case "unsigned char": layout = ValueLayout.JAVA_BYTE; unsigned = true; break;
            case "int16": case "int16_t": layout = ValueLayout.JAVA_SHORT; break;
            case "uint16": case "uint16_t": layout = ValueLayout.JAVA_SHORT; unsigned = true; break;
            case "int32": case "int32_t": layout = ValueLayout.JAVA_INT; break;
            case "uint32": case "uint32_t": layout = ValueLayout.JAVA_INT; unsigned = true; break;
            case "int64": case "int64_t": layout = ValueLayout.JAVA_LONG; break;
            case "uint64": case "uint64_t": layout = ValueLayout.JAVA_LONG; unsigned = true; break;
            // Unsigned C names use the layout of their signed counterpart because Java carriers
            // are signed; the unsigned flag changes how byte, short and int values are read back.
            case "ushort": case "unsigned short": layout = canonical(linker, "short", raw, prefix); unsigned = true; break;
            case "uint": case "unsigned": case "unsigned int": layout = canonical(linker, "int", raw, prefix); unsigned = true; break;
            case "ulong": case "unsigned long": layout = canonical(linker, "long", raw, prefix); unsigned = true; break;
            case "longlong": layout = canonical(linker, "long long", raw, prefix); break;
            case "ulonglong": case "unsigned long long": layout = canonical(linker, "long long", raw, prefix); unsigned = true; break;
            // Takes size_t's width but stays signed.
            case "ssize_t": layout = canonical(linker, "size_t", raw, prefix); break;
            case "size_t": layout = canonical(linker, "size_t", raw, prefix); unsigned = true; break;
            // Any other name, such as "int", "double" or "char", is looked up as given.
            default: layout = canonical(linker, name, raw, prefix); break;
        }
        // Keeps SCALAR limited to value layouts that are not addresses.
        if (!(layout instanceof ValueLayout) || layout instanceof AddressLayout) {
            throw new aussomException(prefix + ": Unsupported native type '" + raw + "'.");
        }
        TypeSpec spec = new TypeSpec(TypeSpec.Kind.SCALAR, layout, name);
        spec.unsigned = unsigned;
        return spec;
    }

    private static MemoryLayout canonical(Linker linker, String name, String raw, String prefix) throws aussomException {
        // canonicalLayouts is keyed by C type name; the error quotes the raw, unnormalized text.
        MemoryLayout layout = linker.canonicalLayouts().get(name);
        if (layout == null) {
            throw new aussomException(prefix + ": Unknown native type '" + raw + "'.");
        }
        return layout;
    }

    /**
     * C default argument promotions for a variadic tail: float becomes double, and integer types
     * narrower than int (bool, char, short) become int.
     */
    public static TypeSpec promoteVariadicType(TypeSpec spec) {
        // Records and addresses pass through unchanged.
        if (spec.kind != TypeSpec.Kind.SCALAR) {
            return spec;
        }
        // Promotion goes by carrier. A "uint8" spec (byte carrier) becomes a new plain "int" spec,
        // and "float" becomes "double". Int, long and double specs are returned as they are.
        Class<?> carrier = ((ValueLayout) spec.layout).carrier();
        if (carrier == float.class) {
            return new TypeSpec(TypeSpec.Kind.SCALAR, ValueLayout.JAVA_DOUBLE, "double");
        }
        if (carrier == boolean.class || carrier == byte.class || carrier == short.class || carrier == char.class) {
            return new TypeSpec(TypeSpec.Kind.SCALAR, ValueLayout.JAVA_INT, "int");
        }
        return spec;
    }

    /**
     * Convert a script value to the Java carrier of a scalar type.
     */
    public static Object convertScalarArg(TypeSpec spec, AussomType value, String prefix) throws aussomException {
        Class<?> carrier = ((ValueLayout) spec.layout).carrier();
        if (carrier == boolean.class) {
            if (value instanceof AussomBool) return ((AussomBool) value).getValue();
            // Any nonzero int is true, so 2 becomes true.
            if (value instanceof AussomInt) return ((AussomInt) value).getValue() != 0;
            throw new aussomException(prefix + ": Expected bool value for type '" + spec.displayName + "'.");
        }
        if (carrier == float.class || carrier == double.class) {
            double d;
            if (value instanceof AussomDouble) d = ((AussomDouble) value).getValue();
            else if (value instanceof AussomInt) d = ((AussomInt) value).getValue();
            else throw new aussomException(prefix + ": Expected numeric value for type '" + spec.displayName + "'.");
            // Doubles are narrowed for float types, with the usual loss of precision.
            return carrier == float.class ? (Object) (float) d : (Object) d;
        }
        long l;
        // A bool becomes 1 or 0 for integer types.
        if (value instanceof AussomInt) l = ((AussomInt) value).getValue();
        else if (value instanceof AussomBool) l = ((AussomBool) value).getValue() ? 1 : 0;
        else throw new aussomException(prefix + ": Expected int value for type '" + spec.displayName + "'.");
        // Narrowing keeps only the low bits, with no range check, so 300 passed as a byte becomes
        // 44 (0x12C keeps 0x2C).
        if (carrier == byte.class) return (byte) l;
        if (carrier == short.class) return (short) l;
        if (carrier == char.class) return (char) l;
        if (carrier == int.class) return (int) l;
        // Only the long carrier remains here.
        return l;
    }

    /**
     * Convert a script value to an address: null is NULL, a string is copied into the temporary
     * arena as UTF-8, and the native objects (NativeHandle, NativeBuffer, NativeOut, NativeStruct,
     * NativeCallback, NativeGValue, NativeGErrorOut) pass their segment.
     */
    public static Object convertPointerArg(TypeSpec spec, AussomType value, PanamaNativeArena tmp, String prefix) throws aussomException {
        if (value instanceof AussomNull) {
            return MemorySegment.NULL;
        }
        if (value instanceof AussomString) {
            // Callback results pass no arena, so a string can never be returned from a callback.
            if (tmp == null) {
                throw new aussomException(prefix + ": A string for type '" + spec.displayName + "' needs an arena.");
            }
            tmp.ensureOpen(prefix);
            // allocateFrom writes UTF-8 with a trailing NUL; the copy lives until the temporary
            // arena closes.
            return tmp.getArena().allocateFrom(((AussomString) value).getValue());
        }
        MemorySegment seg = segmentOf(value, prefix);
        if (seg == null) {
            throw new aussomException(prefix + ": Expected string, null or native object for type '" + spec.displayName + "'.");
        }
        return seg;
    }

    /**
     * The segment of a native script object, or null when the value is not one.
     */
    static MemorySegment segmentOf(AussomType value, String prefix) throws aussomException {
        // Returns null rather than throwing, so each caller can word its own error.
        if (!(value instanceof AussomObject)) {
            return null;
        }
        Object ext = ((AussomObject) value).getExternObject();
        if (ext instanceof PanamaNativeHandle) return ((PanamaNativeHandle) ext).getSegment();
        if (ext instanceof PanamaNativeBuffer) return ((PanamaNativeBuffer) ext).getSegment();
        if (ext instanceof PanamaNativeOut) return ((PanamaNativeOut) ext).getSegment();
        if (ext instanceof PanamaNativeStruct) return ((PanamaNativeStruct) ext).getSegment();
        // Of these wrappers, only the callback checks that its arena is open and may throw; the
        // others return their stored segment unchecked.
        if (ext instanceof PanamaNativeCallback) return ((PanamaNativeCallback) ext).getSegment(prefix);
        if (ext instanceof GLibNativeValue) return ((GLibNativeValue) ext).getSegment();
        if (ext instanceof GLibNativeGErrorOut) return ((GLibNativeGErrorOut) ext).getSegment();
        return null;
    }

    /**
     * Convert a boxed scalar returned by a downcall (or read from memory) to a script value.
     */
    public static AussomType fromScalarResult(TypeSpec spec, Object result, String prefix) throws aussomException {
        // Dispatches on the boxed type that a handle or readScalar produced.
        if (result instanceof Boolean) return new AussomBool((Boolean) result);
        // With the unsigned flag, a byte of -1 reads as 255.
        if (result instanceof Byte) return new AussomInt(spec.unsigned ? ((Byte) result) & 0xFFL : (Byte) result);
        if (result instanceof Short) return new AussomInt(spec.unsigned ? ((Short) result) & 0xFFFFL : (Short) result);
        // char is already an unsigned 16-bit value.
        if (result instanceof Character) return new AussomInt((Character) result);
        // With the unsigned flag, an int of -1 reads as 4294967295.
        if (result instanceof Integer) return new AussomInt(spec.unsigned ? Integer.toUnsignedLong((Integer) result) : (Integer) result);
        if (result instanceof Long) return new AussomInt((Long) result);
        // Floats are widened to double.
        if (result instanceof Float) return new AussomDouble((Float) result);
        if (result instanceof Double) return new AussomDouble((Double) result);
        throw new aussomException(prefix + ": Unsupported scalar result for type '" + spec.displayName + "'.");
    }

    /**
     * Read one field at base + field.offset of the segment as a script value. Pointers become
     * borrowed NativeHandles, nested records NativeStruct views sharing the memory.
     */
    public static AussomType toAussomFieldValue(Environment env, FieldInfo field, MemorySegment segment, long base) throws aussomException {
        // The absolute position is base plus the field offset; for example, base 0 and offset 8
        // reads at byte 8.
        long off = base + field.offset;
        try {
            switch (field.type.kind) {
                case SCALAR:
                    return fromScalarResult(field.type, readScalar((ValueLayout) field.layout, segment, off), "NativeField '" + field.name + "'");
                case CSTRING: {
                    // The field stores an address; the string is read from where that address
                    // points.
                    MemorySegment p = segment.get(ValueLayout.ADDRESS, off);
                    return p.equals(MemorySegment.NULL) ? new AussomNull() : new AussomString(readCString(p));
                }
                case POINTER:
                    // The handle gets the address only, with no size.
                    return PanamaNativeHandle.wrap(env, segment.get(ValueLayout.ADDRESS, off), field.type.displayName);
                case STRUCT:
                case UNION:
                    // The slice shares memory with the enclosing record, and its null arena means
                    // it does no open check of its own.
                    return PanamaNativeStruct.wrap(env, field.type.structLayout, segment.asSlice(off, field.layout.byteSize()), null, false);
                default:
                    throw new aussomException("NativeField '" + field.name + "': Cannot read a value of type '" + field.type.displayName + "'.");
            }
        } catch (IndexOutOfBoundsException | IllegalStateException e) {
            throw new aussomException("NativeField '" + field.name + "': " + e.getMessage(), e);
        }
    }

    static Object readScalar(ValueLayout layout, MemorySegment seg, long off) {
        // Each carrier selects the matching typed get; double is the last remaining case.
        Class<?> c = layout.carrier();
        if (c == boolean.class) return seg.get((ValueLayout.OfBoolean) layout, off);
        if (c == byte.class) return seg.get((ValueLayout.OfByte) layout, off);
        if (c == short.class) return seg.get((ValueLayout.OfShort) layout, off);
        if (c == char.class) return seg.get((ValueLayout.OfChar) layout, off);
        if (c == int.class) return seg.get((ValueLayout.OfInt) layout, off);
        if (c == long.class) return seg.get((ValueLayout.OfLong) layout, off);
        if (c == float.class) return seg.get((ValueLayout.OfFloat) layout, off);
        return seg.get((ValueLayout.OfDouble) layout, off);
    }

    /**
     * Read a NUL-terminated UTF-8 string. A zero-length segment (an address returned by native
     * code) is widened first.
     */
    public static String readCString(MemorySegment segment) throws aussomException {
        if (segment == null || segment.equals(MemorySegment.NULL)) {
            throw new aussomException("Cannot read a C string from a NULL pointer.");
        }
        // A zero-length address is widened to Long.MAX_VALUE so getString can scan until it finds
        // a NUL. A sized segment keeps its bound, so a missing NUL inside it throws
        // IndexOutOfBoundsException.
        MemorySegment s = segment.byteSize() == 0 ? segment.reinterpret(Long.MAX_VALUE) : segment;
        try {
            return s.getString(0, StandardCharsets.UTF_8);
        } catch (IndexOutOfBoundsException | IllegalStateException e) {
            throw new aussomException("Cannot read C string: " + e.getMessage(), e);
        }
    }

    /**
     * Describes a signature with the keys returnType, argTypes, variadic and fixedArgCount;
     * fixedArgCount equals the length of argTypes.
     */
    public static AussomType signatureMap(PanamaFunctionType type) {
        AussomMap map = new AussomMap();
        map.put("returnType", new AussomString(type.getReturnType().displayName));
        AussomList argTypes = new AussomList();
        for (TypeSpec spec : type.getArgTypes()) {
            argTypes.add(new AussomString(spec.displayName));
        }
        map.put("argTypes", argTypes);
        map.put("variadic", new AussomBool(type.isVariadic()));
        map.put("fixedArgCount", new AussomInt(type.getFixedArgCount()));
        return map;
    }
}
