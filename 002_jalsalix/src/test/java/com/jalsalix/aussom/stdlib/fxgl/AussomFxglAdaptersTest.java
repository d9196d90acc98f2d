/*
 * Checks spawner bookkeeping on a GameWorld built without a running game. Two entity factories
 * share one environment and register callbacks under the same entity name. The tests show that a
 * later registration takes over the name. Removal by a factory that no longer holds the name
 * leaves it in place. A callback that answers something other than an Entity makes spawn fail.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.GameWorld;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomString;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of the fxgl adapters that need no running game. */
class AussomFxglAdaptersTest {
    private final Environment env = new Engine().getScriptEnvironment();

    @Test
    void spawnerNameMovesBetweenFactoriesAndOnlyItsOwnerRemovesIt() {
        GameWorld world = new GameWorld();
        AussomEntityFactory first = new AussomEntityFactory(env);
        AussomEntityFactory second = new AussomEntityFactory(env);
        List<String> used = new ArrayList<>();
        AussomEntityFactoryHelper.addSpawner(world, first, "coin", spawner(used, "first"));
        AussomEntityFactoryHelper.addSpawner(world, second, "coin", spawner(used, "second"));
        // first lost "coin" when second registered it, so this removal must have no effect.
        AussomEntityFactoryHelper.removeSpawner(world, first, "coin");
        assertTrue(AussomEntityFactoryHelper.hasSpawner(world, "coin"));
        // spawn runs the callback that now owns the name. Only "second" is recorded, so first's
        // callback was replaced rather than chained.
        world.spawn("coin", 3, 4);
        assertEquals(List.of("second"), used);
        AussomEntityFactoryHelper.removeSpawner(world, second, "coin");
        assertFalse(AussomEntityFactoryHelper.hasSpawner(world, "coin"));
    }

    @Test
    void spawnerAnsweringNoEntityFails() {
        GameWorld world = new GameWorld();
        AussomEntityFactoryHelper.addSpawner(world, new AussomEntityFactory(env), "bad",
                new AussomCallback(env, (e, a) -> new AussomString("no entity")));
        // The callback answers a string rather than an entity, so spawning fails with
        // IllegalStateException.
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> world.spawn("bad"));
        assertTrue(ex.getMessage().contains("returned no Entity"), ex.getMessage());
    }

    /** A spawner callback that notes its name and answers a new entity. */
    private AussomCallback spawner(List<String> used, String name) {
        return new AussomCallback(env, (e, a) -> {
            used.add(name);
            // Wraps a new Entity as a script Java object, which is the form a script callback
            // returns to the spawner.
            return new AussomJavaObject().mapResultObject(e, new Entity());
        });
    }
}
