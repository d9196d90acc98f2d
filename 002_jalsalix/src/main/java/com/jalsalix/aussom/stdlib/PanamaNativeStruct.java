package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * A struct or union value in native memory (script class NativeStruct), read field by field
 * through its NativeStructLayout.
 */
public class PanamaNativeStruct {
    private PanamaNativeStructLayout layout;
    private MemorySegment segment;
    private PanamaNativeArena arena;

    /**
     * @param arena Arena the memory belongs to, or null.
     * @param owned True when the memory is this struct's own (a by-value result), false for a
     *              view into memory owned elsewhere.
     */
    public static AussomType wrap(Environment env, PanamaNativeStructLayout layout, MemorySegment segment, PanamaNativeArena arena, boolean owned) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeStruct");
        PanamaNativeStruct wrapper = (PanamaNativeStruct) obj.getExternObject();
        wrapper.layout = layout;
        wrapper.segment = segment;
        wrapper.arena = arena;
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    /**
     * Read a field by name.
     * @param env Environment
     * @param args Arg list [fieldName]
     * @return AussomType field value.
     * @throws aussomException If the field is unknown or the memory is gone.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        String fieldName = PanamaSupport.optionalStringArg(args, 0, null, "NativeStruct.get()");
        // A missing name falls through to the unknown-field error.
        PanamaSupport.FieldInfo field = fieldName == null ? null : layout.getField(fieldName);
        if (field == null) {
            throw new aussomException("NativeStruct.get(): Unknown field '" + fieldName + "' in '" + layout.getName() + "'.");
        }
        // Without an arena, the memory's lifetime is not checked here. The field is looked up
        // before the arena is checked, so an unknown field is reported even after close.
        if (arena != null) {
            arena.ensureOpen("NativeStruct.get()");
        }
        // Every field's offset is in its FieldInfo, and union fields all have offset 0.
        return PanamaSupport.toAussomFieldValue(env, field, segment, 0);
    }
}
