package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.util.ArrayList;

/**
 * Script-facing memory arena (script class NativeArena). An owned arena is closed by close();
 * a borrowed one (global or automatic) is only marked closed for the script.
 */
public class PanamaNativeArena {
    private Arena arena;
    private boolean owned;
    private boolean closed;

    public static AussomType wrap(Environment env, Arena arena, boolean owned) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeArena");
        PanamaNativeArena wrapper = (PanamaNativeArena) obj.getExternObject();
        wrapper.arena = arena;
        wrapper.owned = owned;
        return obj;
    }

    public void ensureOpen(String prefix) throws aussomException {
        // A wrapper that was never given an arena counts as closed. isAlive also catches an arena
        // that was closed without going through this wrapper.
        if (closed || arena == null || !arena.scope().isAlive()) {
            throw new aussomException(prefix + ": NativeArena is closed.");
        }
    }

    public Arena getArena() {
        return arena;
    }

    /**
     * Close the arena; every segment allocated from it is freed. Closing twice is a no-op.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) throws aussomException {
        // closed is set before closing, so a second call never closes the arena again.
        if (!closed) {
            closed = true;
            // Only an owned arena is closed; a global or automatic arena cannot be closed, and
            // closing one would throw.
            if (owned && arena != null) {
                arena.close();
            }
        }
        return new AussomNull();
    }
}
