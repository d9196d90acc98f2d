package com.jalsalix.aussom.stdlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalsalix.aussom.stdlib.FxWindowDecorations.ResizeZone;
import org.junit.jupiter.api.Test;

class FxWindowDecorationsTest {

    @Test
    void southEastDragGrowsSizeAndKeepsPosition() {
        // Arguments are zone, x, y, width, height, dx, dy. The result is x, y, width, height. SE
        // gives 400+50 and 300+30 with the origin unchanged.
        assertArrayEquals(new double[] {10, 20, 450, 330},
                FxWindowDecorations.resizeBounds(ResizeZone.SE, 10, 20, 400, 300, 50, 30));
    }

    /**
     * The minimum is 200 x 120. For NW, the width 400-900 clamps to 200 and x becomes 410-200=210.
     * The height 300-900 clamps to 120 and y becomes 320-120=200.
     */
    @Test
    void westAndNorthDragsMoveTheOriginAndStopAtTheMinimum() {
        // West +100: the east edge stays at 410.
        assertArrayEquals(new double[] {110, 20, 300, 300},
                FxWindowDecorations.resizeBounds(ResizeZone.W, 10, 20, 400, 300, 100, 0));
        // North-west far past the minimum: clamped to 200 x 120, bottom-right edge fixed.
        assertArrayEquals(new double[] {210, 200, 200, 120},
                FxWindowDecorations.resizeBounds(ResizeZone.NW, 10, 20, 400, 300, 900, 900));
        // East drag far to the left clamps the width only.
        assertArrayEquals(new double[] {10, 20, 200, 300},
                FxWindowDecorations.resizeBounds(ResizeZone.E, 10, 20, 400, 300, -500, 77));
    }
}
