package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.components.ObjectComponent;

/**
 * Concrete ObjectComponent specialization holding an arbitrary value.
 */
public class AussomObjectComponent extends ObjectComponent<Object> {

    /**
     * The initial value may be any object, including null.
     */
    public AussomObjectComponent(Object initialValue) {
        super(initialValue);
    }
}
