package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * A GValue in native memory (script class NativeGValue), initialised for the type a token names
 * ("int", "string", "object", ... or a GType name). close() unsets it and frees its memory.
 */
public class GLibNativeValue {
    private Arena arena;
    private MemorySegment segment;
    private String token;
    private boolean closed;

    public static AussomType wrap(Environment env, String token) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeGValue");
        GLibNativeValue wrapper = (GLibNativeValue) obj.getExternObject();
        // A shared arena, so close() may run on a thread other than the one that created the
        // value.
        Arena arena = Arena.ofShared();
        try {
            MemorySegment seg = arena.allocate(GLibSupport.gvalueLayout());
            GLibSupport.initGValueExt(seg, token, arena, "NativeGValue");
            // The fields are set only after initialisation succeeds. On failure the arena is
            // closed and the error passes on.
            wrapper.arena = arena;
            wrapper.segment = seg;
            wrapper.token = token;
        } catch (aussomException | RuntimeException e) {
            arena.close();
            throw e;
        }
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    /**
     * Set the value.
     * @param env Environment
     * @param args Arg list [value]
     * @return AussomType null.
     * @throws aussomException If the value does not fit the GValue type, or it is closed.
     */
    public AussomType setValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (closed) {
            throw new aussomException("NativeGValue.setValue(): GValue is closed.");
        }
        // A string set here is allocated in this value's own arena and is freed only by close().
        GLibSupport.writeGValue(segment, token, args.get(0), arena, "NativeGValue.setValue()");
        return new AussomNull();
    }

    /**
     * Unset the GValue (dropping any reference or string it holds) and free its memory.
     * @param env Environment
     * @param args Arg list []
     * @return AussomType null.
     * @throws aussomException If unsetting fails.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!closed) {
            // The value is marked closed before unsetting, so a failing unset still frees the
            // arena exactly once, and a second close does nothing.
            closed = true;
            try {
                GLibSupport.unsetGValueExt(segment, "NativeGValue.close()");
            } finally {
                arena.close();
            }
        }
        return new AussomNull();
    }
}
