/*
 * Wraps a raw native pointer as a NativeHandle script object that carries a type name, an
 * ownership tag and a nullable flag, and exposes script queries on them. When a handle is created
 * as "owned" with a free kind and a non-NULL pointer, a shared Cleaner registers an action that
 * releases the pointer through GLibSupport once the script object becomes unreachable. Handles
 * created through the shorter overloads never register that action. Equality compares the pointer
 * segments, with a null segment treated as MemorySegment.NULL.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.lang.ref.Cleaner;
import java.util.ArrayList;

public class PanamaNativeHandle {
    private MemorySegment segment;
    private String typeName;
    private String ownership;
    private boolean nullable;
    private String freeKind;

    /**
     * One Cleaner, and so one cleanup thread, is shared by all handles.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Wrap (non-owning) by default.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, String typeName) throws aussomException {
        // This overload gives null ownership and nullable true, so no cleanup is ever registered.
        return wrap(env, segment, typeName, null, true);
    }

    public static AussomType wrap(Environment env, MemorySegment segment, String typeName, String ownership, boolean nullable) throws aussomException {
        return wrap(env, segment, typeName, ownership, nullable, null);
    }

    /**
     * Create a handle wrapper.
     *
     * @param ownership  null/"borrowed" = non-owning, "owned" = owning.
     * @param freeKind   null, "free", "gobject", "variant" or "bytes".
     */
    public static AussomType wrap(Environment env, MemorySegment segment, String typeName, String ownership, boolean nullable, String freeKind) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeHandle");
        PanamaNativeHandle wrapper = (PanamaNativeHandle) obj.getExternObject();
        // A null segment is normalized to MemorySegment.NULL and a null type name to "pointer", so
        // later checks can rely on non-null values.
        wrapper.segment = (segment == null) ? MemorySegment.NULL : segment;
        wrapper.typeName = (typeName == null) ? "pointer" : typeName;
        wrapper.ownership = ownership;
        wrapper.nullable = nullable;
        wrapper.freeKind = freeKind;

        // Cleanup is registered only when the handle is owned, has a free kind, and points to a
        // non-NULL segment. A borrowed handle, or an owned one without a free kind, is never
        // freed.
        if ("owned".equals(ownership) && freeKind != null && wrapper.segment != null && !wrapper.segment.equals(MemorySegment.NULL)) {
            registerCleaner(obj, wrapper.segment, freeKind);
        }

        return obj;
    }

    private static void registerCleaner(AussomObject obj, MemorySegment seg, String freeKind) {
        // The action captures only seg and freeKind, never obj or the wrapper; capturing obj would
        // keep it reachable and the action would never run.
        CLEANER.register(obj, () -> {
            try {
                if (seg == null || seg.equals(MemorySegment.NULL)) return;
                // An unrecognized free kind does nothing, and any failure is swallowed because the
                // cleaner thread has no caller to report to.
                if (freeKind.equals("gobject")) {
                    GLibSupport.unrefObject(seg, "NativeHandle.cleaner");
                } else if (freeKind.equals("variant")) {
                    GLibSupport.variantUnref(seg);
                } else if (freeKind.equals("bytes")) {
                    GLibSupport.bytesUnref(seg, "NativeHandle.cleaner");
                } else if (freeKind.equals("free")) {
                    GLibSupport.gfree(seg, "NativeHandle.cleaner");
                }
            } catch (Throwable ignored) {}
        });
    }

    public MemorySegment getSegment() {
        return segment;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getOwnership() {
        return ownership;
    }

    public boolean isNullable() {
        return nullable;
    }

    public AussomType isNull(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(segment == null || segment.equals(MemorySegment.NULL));
    }

    public AussomType typeName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(typeName);
    }

    public AussomType ownership(Environment env, ArrayList<AussomType> args) {
        if (ownership == null) return new AussomNull();
        return new AussomString(ownership);
    }

    public AussomType nullable(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(nullable);
    }

    public AussomType isOwned(Environment env, ArrayList<AussomType> args) {
        // A handle created with null ownership reports false from both isOwned and isBorrowed.
        return new AussomBool("owned".equals(ownership));
    }

    public AussomType isBorrowed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool("borrowed".equals(ownership));
    }

    public AussomType equals(Environment env, ArrayList<AussomType> args) throws aussomException {
        // With no argument or an Aussom null argument, the comparison reduces to whether this
        // handle is NULL.
        if (args.isEmpty() || args.get(0) instanceof AussomNull) {
            return new AussomBool((this.segment == null) || this.segment.equals(MemorySegment.NULL));
        }
        if (!(args.get(0) instanceof AussomObject) ||
                !(((AussomObject) args.get(0)).getExternObject() instanceof PanamaNativeHandle)) {
            throw new aussomException("NativeHandle.equals(): Expected NativeHandle object.");
        }
        PanamaNativeHandle other = (PanamaNativeHandle) ((AussomObject) args.get(0)).getExternObject();
        // Both sides are normalized before comparing; the type name, ownership and nullable flag
        // play no part in equality.
        MemorySegment thisSeg = (this.segment == null) ? MemorySegment.NULL : this.segment;
        MemorySegment otherSeg = (other.segment == null) ? MemorySegment.NULL : other.segment;
        return new AussomBool(thisSeg.equals(otherSeg));
    }

}
