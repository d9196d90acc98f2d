package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.collection.grid.Cell;

/**
 * Simple Cell that only stores x,y integers. Useful as a starter
 * value for a Grid.
 */
public class AussomSimpleCell extends Cell {

    /**
     * Only the coordinates are stored; the class adds no other state.
     */
    public AussomSimpleCell(int x, int y) {
        super(x, y);
    }
}
