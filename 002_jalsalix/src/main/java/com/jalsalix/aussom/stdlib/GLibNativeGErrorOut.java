package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;

/**
 * A GError out slot (script class NativeGErrorOut): a GError* cell, NULL until a GLib call that
 * fails writes its error into it. Passed to native calls as the GError** argument.
 */
public class GLibNativeGErrorOut {
    /**
     * Points at the GError* cell; a NULL in that cell means no error has been stored.
     */
    private MemorySegment slot;

    /**
     * The slot memory comes from the caller; this object only points at it.
     */
    public static AussomType wrap(Environment env, MemorySegment slot, PanamaNativeArena arena) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeGErrorOut");
        GLibNativeGErrorOut wrapper = (GLibNativeGErrorOut) obj.getExternObject();
        wrapper.slot = slot;
        return obj;
    }

    /**
     * The slot itself (GError**).
     */
    public MemorySegment getSegment() {
        return slot;
    }
}
