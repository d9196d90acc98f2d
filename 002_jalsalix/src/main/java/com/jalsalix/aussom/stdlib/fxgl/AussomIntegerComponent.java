package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.components.IntegerComponent;

/**
 * Thin subclass of {@link IntegerComponent}, built with its starting value.
 */
public class AussomIntegerComponent extends IntegerComponent {
    /**
     * The count starts at initialValue.
     */
    public AussomIntegerComponent(int initialValue) {
        super(initialValue);
    }
}
