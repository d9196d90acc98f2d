/*
 * Exposes FXGL's DoubleComponent through its initial-value constructor, adding no behaviour of its
 * own.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.components.DoubleComponent;

/**
 * Thin subclass of {@link DoubleComponent}.
 */
public class AussomDoubleComponent extends DoubleComponent {
    public AussomDoubleComponent(double initialValue) {
        super(initialValue);
    }
}
