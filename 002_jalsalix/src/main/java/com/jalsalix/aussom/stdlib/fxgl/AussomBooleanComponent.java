package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.components.BooleanComponent;

/**
 * FXGL's stock {@link BooleanComponent} marks an entity with a single
 * boolean flag.
 */
public class AussomBooleanComponent extends BooleanComponent {
    /**
     * Starting value of the flag carried by the component.
     */
    public AussomBooleanComponent(boolean initialValue) {
        super(initialValue);
    }
}
