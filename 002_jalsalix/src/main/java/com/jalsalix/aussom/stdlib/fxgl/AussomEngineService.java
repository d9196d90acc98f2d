package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.EngineService;
import com.almasb.fxgl.core.collection.PropertyMap;
import com.almasb.fxgl.core.serialization.Bundle;
import com.aussom.CallStack;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aussom-backed {@link EngineService}. Register an Aussom class instance
 * via {@link #register(Environment, String)}; an {@code AussomEngineService}
 * built with the no-arg constructor takes a snapshot of the registrations
 * made so far, and its lifecycle methods delegate to those instances.
 */
public class AussomEngineService extends EngineService {
    /**
     * Shared across all instances and guarded by the class lock. Insertion order sets the dispatch
     * order.
     */
    private static final Map<String, AussomObject> pending = new LinkedHashMap<>();
    private static volatile Environment pendingEnv = null;
    /**
     * The last instance built with the no-arg constructor; lookups and registrations() read its
     * snapshot first.
     */
    private static volatile AussomEngineService live = null;

    private final Map<String, AussomObject> services;
    private final Environment env;

    private AussomCallback onInitCb;
    private AussomCallback onMainLoopStartingCb;
    private AussomCallback onVarsInitializedCb;
    private AussomCallback onGameReadyCb;
    private AussomCallback onUpdateCb;
    private AussomCallback onGameUpdateCb;
    private AussomCallback onGameResetCb;
    private AussomCallback onExitCb;
    private AussomCallback onMainLoopPausingCb;
    private AussomCallback onMainLoopResumedCb;
    private AussomCallback onWriteCb;
    private AussomCallback onReadCb;

    /**
     * Snapshots the pending registrations and marks this instance as the live
     * engine service.
     */
    public AussomEngineService() {
        // The same lock as register, so the snapshot and the environment it copies always come
        // from one consistent state.
        synchronized (AussomEngineService.class) {
            this.services = new LinkedHashMap<>(pending);
            // Null if nothing was registered yet; in that case dispatch does nothing, not even the
            // inline callbacks.
            this.env = pendingEnv;
            AussomEngineService.live = this;
        }
    }

    /**
     * Creates a service with no registered services; lifecycle methods only
     * invoke the per-instance callbacks.
     *
     * @param env Aussom environment.
     */
    public AussomEngineService(Environment env) {
        // The snapshot is empty here and this instance never becomes live.
        this.services = new LinkedHashMap<>();
        this.env = env;
    }

    /**
     * Instantiate an Aussom class by name and register it as a service.
     * Instances built with the no-arg constructor only see registrations made
     * before they were constructed.
     *
     * @param env Aussom environment.
     * @param aussomClassName Aussom class to instantiate.
     * @throws aussomException If the class is not loaded or does not
     *         instantiate to an object.
     */
    public static synchronized void register(Environment env, String aussomClassName) throws aussomException {
        Engine eng = env.getEngine();
        if (!eng.getClasses().containsKey(aussomClassName)) {
            throw new aussomException("AussomEngineService.register(): Aussom class '" + aussomClassName
                                              + "' not loaded.");
        }
        astClass ac = env.getClassByName(aussomClassName);
        AussomType inst = ac.instantiate(env, false, new AussomList());
        if (!(inst instanceof AussomObject)) {
            throw new aussomException("AussomEngineService.register(): instantiating '" + aussomClassName
                                              + "' did not return an object.");
        }
        // Registering the same class name again replaces the earlier instance but keeps its
        // original position in the order.
        pending.put(aussomClassName, (AussomObject) inst);
        // The environment from the latest registration is used for all services in a later
        // snapshot.
        pendingEnv = env;
    }

    /**
     * Look up a registered service by Aussom class name.
     *
     * @param aussomClassName Aussom class name.
     * @return The instance, or null if none registered.
     */
    public static synchronized AussomObject lookup(String aussomClassName) {
        // Prefer the live instance's snapshot if one exists; otherwise fall
        // back to the pending map.
        if (live != null) {
            AussomObject ao = live.services.get(aussomClassName);
            // A name missing from the live snapshot falls back to pending, which may hold
            // registrations made after the snapshot.
            if (ao != null) return ao;
        }
        return pending.get(aussomClassName);
    }

    /** True when an AussomEngineService has been constructed with the no-arg constructor. */
    public static synchronized boolean isLive() {
        return live != null;
    }

    /** Snapshot of registered services (live instance takes precedence). */
    public static synchronized Map<String, AussomObject> registrations() {
        // The live instance's snapshot is returned read-only, but later pending registrations are
        // not included.
        if (live != null) return Collections.unmodifiableMap(live.services);
        return Collections.unmodifiableMap(pending);
    }

    /** Clear all registrations and drop the live instance. */
    public static synchronized void reset() {
        pending.clear();
        pendingEnv = null;
        // An instance already built keeps its own snapshot and keeps dispatching; only the static
        // view is cleared.
        live = null;
    }

    // -- Per-instance inline callbacks (registrable on either constructor path) --

    public void setOnInit(AussomCallback cb) { this.onInitCb = cb; }
    public void setOnMainLoopStarting(AussomCallback cb) { this.onMainLoopStartingCb = cb; }
    public void setOnVarsInitialized(AussomCallback cb) { this.onVarsInitializedCb = cb; }
    public void setOnGameReady(AussomCallback cb) { this.onGameReadyCb = cb; }
    public void setOnUpdate(AussomCallback cb) { this.onUpdateCb = cb; }
    public void setOnGameUpdate(AussomCallback cb) { this.onGameUpdateCb = cb; }
    public void setOnGameReset(AussomCallback cb) { this.onGameResetCb = cb; }
    public void setOnExit(AussomCallback cb) { this.onExitCb = cb; }
    public void setOnMainLoopPausing(AussomCallback cb) { this.onMainLoopPausingCb = cb; }
    public void setOnMainLoopResumed(AussomCallback cb) { this.onMainLoopResumedCb = cb; }
    public void setOnWrite(AussomCallback cb) { this.onWriteCb = cb; }
    public void setOnRead(AussomCallback cb) { this.onReadCb = cb; }

    @Override
    public void onInit() {
        dispatch("onInit", new AussomList(), onInitCb);
    }

    @Override
    public void onMainLoopStarting() {
        dispatch("onMainLoopStarting", new AussomList(), onMainLoopStartingCb);
    }

    @Override
    public void onGameReset() {
        dispatch("onGameReset", new AussomList(), onGameResetCb);
    }

    @Override
    public void onExit() {
        dispatch("onExit", new AussomList(), onExitCb);
    }

    @Override
    public void onMainLoopPausing() {
        dispatch("onMainLoopPausing", new AussomList(), onMainLoopPausingCb);
    }

    @Override
    public void onMainLoopResumed() {
        dispatch("onMainLoopResumed", new AussomList(), onMainLoopResumedCb);
    }

    @Override
    public void onUpdate(double tpf) {
        AussomList args = new AussomList();
        args.add(new AussomDouble(tpf));
        dispatch("onUpdate", args, onUpdateCb);
    }

    @Override
    public void onGameUpdate(double tpf) {
        AussomList args = new AussomList();
        args.add(new AussomDouble(tpf));
        dispatch("onGameUpdate", args, onGameUpdateCb);
    }

    @Override
    public void onVarsInitialized(PropertyMap vars) {
        AussomList args = new AussomList();
        args.add(wrapRaw(vars, "com.almasb.fxgl.core.collection.PropertyMap"));
        dispatch("onVarsInitialized", args, onVarsInitializedCb);
    }

    @Override
    public void onGameReady(PropertyMap vars) {
        AussomList args = new AussomList();
        args.add(wrapRaw(vars, "com.almasb.fxgl.core.collection.PropertyMap"));
        dispatch("onGameReady", args, onGameReadyCb);
    }

    @Override
    public void write(Bundle bundle) {
        AussomList args = new AussomList();
        args.add(wrapRaw(bundle, "com.almasb.fxgl.core.serialization.Bundle"));
        dispatch("write", args, onWriteCb);
    }

    @Override
    public void read(Bundle bundle) {
        AussomList args = new AussomList();
        args.add(wrapRaw(bundle, "com.almasb.fxgl.core.serialization.Bundle"));
        dispatch("read", args, onReadCb);
    }

    /** Dispatch a method across registered services whose class defines it, then the inline callback. */
    private void dispatch(String method, AussomList args, AussomCallback cb) {
        // A null environment skips everything, including the inline callback.
        if (env == null) return;
        for (Map.Entry<String, AussomObject> e : services.entrySet()) {
            AussomObject ao = e.getValue();
            astClass ac = ao.getClassDef();
            if (ac == null) continue;
            // A service is called only if its class defines the method; classes without it are
            // skipped without error.
            if (ac.hasAnyFunctionByName(method)) {
                try {
                    callOnInstance(ac, ao, method, args);
                } catch (aussomException ex) {
                    // The first service that fails stops dispatch. Later services and the inline
                    // callback do not run for that event.
                    throw new RuntimeException("AussomEngineService '" + e.getKey() + "'." + method
                                                       + "() threw: " + ex.getMessage(), ex);
                }
            }
        }
        // The inline callback runs last and receives the same args list that the services
        // received.
        if (cb != null) cb.call(env, args);
    }

    private void callOnInstance(astClass ac, AussomObject target, String method, AussomList args) throws aussomException {
        // Each call gets a fresh environment bound to the target instance, with its call stack
        // chained to the caller for error traces.
        Environment tenv = new Environment(env.getEngine());
        CallStack st = new CallStack(ac.getFileName(), ac.getLineNum(),
                                     ac.getName(), method, "AussomEngineService dispatch.");
        st.setParent(env.getCallStack());
        tenv.setEnvironment(target, new Members(), st);
        ac.call(tenv, false, method, args);
    }

    /**
     * Unlike the dialog wrap, the type name is fixed by the caller, not taken from the runtime
     * class.
     */
    private AussomObject wrapRaw(final Object value, final String typeName) {
        // Without an environment dispatch does nothing, so there is nothing to wrap.
        if (env == null) return null;
        try {
            Engine eng = env.getEngine();
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(value);
            ajo.setName(typeName);
            return ao;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
