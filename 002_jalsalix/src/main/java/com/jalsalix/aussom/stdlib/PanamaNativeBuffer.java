package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * A sized view of native memory (script class NativeBuffer). A size of 0 is an unsized view, as
 * for a pointer result whose target is unknown.
 */
public class PanamaNativeBuffer {
    private MemorySegment segment;
    private PanamaNativeArena ownerArena;

    public static AussomType wrap(Environment env, MemorySegment segment, long size, PanamaNativeArena ownerArena, boolean owned) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeBuffer");
        PanamaNativeBuffer wrapper = (PanamaNativeBuffer) obj.getExternObject();
        // A null segment becomes MemorySegment.NULL, so checkReadable can test for it with a
        // single equals.
        MemorySegment seg = (segment == null) ? MemorySegment.NULL : segment;
        // An address returned by native code has length 0 and is widened to the known size.
        if (size > 0 && seg.byteSize() < size && !seg.equals(MemorySegment.NULL)) {
            seg = seg.reinterpret(size);
        }
        wrapper.segment = seg;
        wrapper.ownerArena = ownerArena;
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    /**
     * Read a scalar, cstring or pointer value.
     * @param env Environment
     * @param args Arg list [type, ?offset]
     * @return AussomType value.
     * @throws aussomException If the type is unsupported or the read is out of bounds.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkReadable("NativeBuffer.get()");
        PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "NativeBuffer.get()");
        if (spec.layout == null) {
            throw new aussomException("NativeBuffer.get(): Cannot read type '" + spec.displayName + "'.");
        }
        long offset = args.size() > 1 && !(args.get(1) instanceof AussomNull) ? ((AussomInt) args.get(1)).getValue() : 0;
        // The offset travels in the FieldInfo, so the base offset passed here is 0.
        return PanamaSupport.toAussomFieldValue(env, new PanamaSupport.FieldInfo("value", spec, spec.layout, offset), segment, 0);
    }

    /**
     * Read the NUL-terminated UTF-8 string stored in the buffer.
     * @param env Environment
     * @param args Arg list [?offset]
     * @return AussomType string.
     * @throws aussomException If no terminator is found inside the buffer.
     */
    public AussomType getString(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkReadable("NativeBuffer.getString()");
        long offset = !args.isEmpty() && !(args.get(0) instanceof AussomNull) ? ((AussomInt) args.get(0)).getValue() : 0;
        try {
            // asSlice throws when offset is beyond the buffer, including any offset above 0 on an
            // unsized view. Both that and a missing terminator surface as a script exception.
            return new AussomString(PanamaSupport.readCString(segment.asSlice(offset)));
        } catch (IndexOutOfBoundsException e) {
            throw new aussomException("NativeBuffer.getString(): " + e.getMessage(), e);
        }
    }

    /**
     * The arena is checked first, so memory that was already freed is reported as a closed arena
     * and never read. A null ownerArena means no lifetime check is made.
     */
    private void checkReadable(String prefix) throws aussomException {
        if (ownerArena != null) {
            ownerArena.ensureOpen(prefix);
        }
        if (segment.equals(MemorySegment.NULL)) {
            throw new aussomException(prefix + ": Buffer is NULL.");
        }
    }
}
