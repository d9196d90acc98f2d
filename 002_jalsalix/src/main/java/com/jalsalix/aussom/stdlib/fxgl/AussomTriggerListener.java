/*
 * Adapts FXGL's TriggerListener so each of its nine protected hooks forwards to its own Aussom
 * callback slot. Every override hands its slot and the trigger to dispatch. dispatch returns early
 * on an empty slot; otherwise it wraps the trigger in a new AussomJavaObject carrier and calls the
 * callback with a one-element list through the shared Environment. The action, key and button
 * groups each have begin, repeat and end hooks. Key and button hooks receive the narrower
 * KeyTrigger or MouseTrigger type, which reaches wrapRaw as a plain Object. Slots can be replaced
 * at any time through the setters.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.KeyTrigger;
import com.almasb.fxgl.input.MouseTrigger;
import com.almasb.fxgl.input.Trigger;
import com.almasb.fxgl.input.TriggerListener;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-side extension of {@link TriggerListener}. The 9 trigger
 * hooks route through the Environment via callback slots; each
 * callback receives the trigger wrapped in an AussomJavaObject.
 */
public class AussomTriggerListener extends TriggerListener {

    private final Environment env;

    /**
     * The nine slots are independent, so a null slot silences only its own hook.
     */
    private AussomCallback onActionBeginCb;
    private AussomCallback onActionCb;
    private AussomCallback onActionEndCb;
    private AussomCallback onKeyBeginCb;
    private AussomCallback onKeyCb;
    private AussomCallback onKeyEndCb;
    private AussomCallback onButtonBeginCb;
    private AussomCallback onButtonCb;
    private AussomCallback onButtonEndCb;

    public AussomTriggerListener(Environment env) {
        this.env = env;
    }

    public void setOnActionBegin(AussomCallback cb) { this.onActionBeginCb = cb; }
    public void setOnAction(AussomCallback cb) { this.onActionCb = cb; }
    public void setOnActionEnd(AussomCallback cb) { this.onActionEndCb = cb; }
    public void setOnKeyBegin(AussomCallback cb) { this.onKeyBeginCb = cb; }
    public void setOnKey(AussomCallback cb) { this.onKeyCb = cb; }
    public void setOnKeyEnd(AussomCallback cb) { this.onKeyEndCb = cb; }
    public void setOnButtonBegin(AussomCallback cb) { this.onButtonBeginCb = cb; }
    public void setOnButton(AussomCallback cb) { this.onButtonCb = cb; }
    public void setOnButtonEnd(AussomCallback cb) { this.onButtonEndCb = cb; }

    @Override
    protected void onActionBegin(Trigger trigger) {
        // The generic action hooks take the broad Trigger type, but the recorded carrier name is
        // still the runtime class of the trigger passed in.
        dispatch(onActionBeginCb, trigger);
    }

    @Override
    protected void onAction(Trigger trigger) {
        dispatch(onActionCb, trigger);
    }

    @Override
    protected void onActionEnd(Trigger trigger) {
        dispatch(onActionEndCb, trigger);
    }

    @Override
    protected void onKeyBegin(KeyTrigger keyTrigger) {
        dispatch(onKeyBeginCb, keyTrigger);
    }

    @Override
    protected void onKey(KeyTrigger keyTrigger) {
        dispatch(onKeyCb, keyTrigger);
    }

    @Override
    protected void onKeyEnd(KeyTrigger keyTrigger) {
        dispatch(onKeyEndCb, keyTrigger);
    }

    @Override
    protected void onButtonBegin(MouseTrigger mouseTrigger) {
        dispatch(onButtonBeginCb, mouseTrigger);
    }

    @Override
    protected void onButton(MouseTrigger mouseTrigger) {
        dispatch(onButtonCb, mouseTrigger);
    }

    @Override
    protected void onButtonEnd(MouseTrigger mouseTrigger) {
        dispatch(onButtonEndCb, mouseTrigger);
    }

    /**
     * Shared path for all nine hooks: skip on a null callback, else build a one-argument list
     * holding the wrapped trigger and call it.
     */
    private void dispatch(AussomCallback cb, Object trigger) {
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrapRaw(trigger));
        cb.call(env, args);
    }

    /**
     * Each call creates a fresh AussomJavaObject, stores the Java object in it and records its
     * runtime class name as the carrier name.
     */
    private AussomObject wrapRaw(Object o) {
        try {
            AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            // Rethrown unchecked because the overridden hooks cannot declare the checked
            // aussomException.
            throw new RuntimeException(ex);
        }
    }
}
