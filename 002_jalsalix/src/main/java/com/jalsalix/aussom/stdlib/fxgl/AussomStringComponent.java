package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.components.StringComponent;

/**
 * Aussom-side {@link StringComponent}, constructed with an initial
 * string value.
 */
public class AussomStringComponent extends StringComponent {

    /**
     * Exists so scripts can build a StringComponent with a starting value through a plain
     * constructor.
     */
    public AussomStringComponent(String initialValue) {
        super(initialValue);
    }
}
