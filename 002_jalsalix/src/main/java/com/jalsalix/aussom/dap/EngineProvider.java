package com.jalsalix.aussom.dap;

import com.aussom.Engine;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The engines a debug session can reach: the engine that runs a given thread, and all of them in
 * a fixed order (the first is the one a launch runs in).
 */
public interface EngineProvider {

    /** The engine that runs the thread tid, or null when no engine is known for it. */
    Engine engineFor(long tid);

    /** Every known engine, in a stable order. */
    Collection<Engine> allEngines();

    /** A provider of one engine, which runs every thread; no engine when engine is null. */
    static EngineProvider ofSingle(Engine engine) {
        // Built once; empty when engine is null, so allEngines never returns null.
        List<Engine> all = engine == null ? Collections.emptyList() : List.of(engine);
        return new EngineProvider() {
            @Override
            public Engine engineFor(long tid) {
                // The same engine for every tid, which is null when the provider was made without
                // one.
                return engine;
            }

            @Override
            public Collection<Engine> allEngines() {
                return all;
            }
        };
    }
}
