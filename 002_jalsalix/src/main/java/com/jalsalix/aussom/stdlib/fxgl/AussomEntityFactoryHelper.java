package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.EntityFactory;
import com.almasb.fxgl.entity.GameWorld;
import com.almasb.fxgl.entity.SpawnData;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.function.Function;

/**
 * Callback spawners of an {@link AussomEntityFactory} in a {@link GameWorld}. FXGL only fills a
 * world's spawners from {@code @Spawns} methods (addEntityFactory), so a named callback is put
 * into the world's own spawner and factory tables; {@code world.spawn(name, ...)} then calls it
 * with the SpawnData, and it answers the Entity to spawn.
 */
public final class AussomEntityFactoryHelper {
    private AussomEntityFactoryHelper() {
    }

    /**
     * Binds name in world to cb, kept in factory. A spawner of that name from another factory is
     * replaced.
     */
    public static void addSpawner(GameWorld world, AussomEntityFactory factory, String name, AussomCallback cb) {
        // The callback is stored before the world is changed. The spawner looks it up by name at
        // each spawn, not by capture.
        factory.putCallback(name, cb);
        Map<EntityFactory, List<String>> factories = factories(world);
        // The name lists are copied before a change: FXGL's own may be read-only.
        for (EntityFactory f : new ArrayList<>(factories.keySet())) {
            // Dropping the name from every factory that lists it, this one included, keeps each
            // name under one factory only.
            if (factories.get(f).contains(name)) withoutName(factories, f, name);
        }
        // getOrDefault covers this factory's first name.
        List<String> own = new ArrayList<>(factories.getOrDefault(factory, List.of()));
        own.add(name);
        factories.put(factory, own);
        spawners(world).put(name, data -> spawn(factory, name, data));
    }

    /** Unbinds name from world when factory holds it; otherwise the world is left as it is. */
    public static void removeSpawner(GameWorld world, AussomEntityFactory factory, String name) {
        // The callback is dropped even when the world does not list the name under this factory.
        factory.removeCallback(name);
        Map<EntityFactory, List<String>> factories = factories(world);
        List<String> names = factories.get(factory);
        // A spawner of this name owned by another factory is left in place.
        if (names == null || !names.contains(name)) return;
        withoutName(factories, factory, name);
        spawners(world).remove(name);
    }

    private static void withoutName(Map<EntityFactory, List<String>> factories, EntityFactory f, String name) {
        List<String> rest = new ArrayList<>(factories.get(f));
        rest.remove(name);
        // A factory with no names left is removed from the table.
        if (rest.isEmpty()) factories.remove(f);
        else factories.put(f, rest);
    }

    /** Whether world can spawn name (from a callback or from a {@code @Spawns} method). */
    public static boolean hasSpawner(GameWorld world, String name) {
        return spawners(world).containsKey(name);
    }

    private static Entity spawn(AussomEntityFactory factory, String name, SpawnData data) {
        AussomCallback cb = factory.getCallback(name);
        if (cb == null) throw new IllegalStateException("Entity spawner '" + name + "' has no callback.");
        Environment env = factory.getEnvironment();
        AussomList args = new AussomList();
        args.add(wrap(env, data, SpawnData.class.getName(), "SpawnData"));
        AussomType r = cb.call(env, args);
        // A script exception becomes an unchecked IllegalStateException, since a spawner Function
        // cannot throw checked exceptions.
        if (r != null && r.isEx()) {
            throw new IllegalStateException("Entity spawner '" + name + "' failed: " + r.getValueString());
        }
        Object o = unwrap(r);
        // The result may be a bare handle or a wrapper with an obj member. Either must hold an
        // Entity.
        if (!(o instanceof Entity e)) {
            throw new IllegalStateException("Entity spawner '" + name + "' returned no Entity: "
                    + (r == null ? "null" : r.getValueString()));
        }
        return e;
    }

    /**
     * A script object of class className holding value in obj when that class is loaded, else a
     * bare handle (also used by AussomEntityWorldListener for its Entity).
     */
    static AussomObject wrap(Environment env, Object value, String javaName, String className) {
        Engine eng = env.getEngine();
        try {
            AussomObject holder = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) holder.getExternObject();
            ajo.setObj(value);
            ajo.setName(javaName);
            // If the script class is not loaded, the caller gets the bare AussomJavaObject handle.
            if (!eng.getClasses().containsKey(className)) return holder;
            astClass ac = env.getClassByName(className);
            // The wrapper is made with no constructor arguments, and the handle is then put into
            // its obj member.
            AussomObject wrapper = (AussomObject) ac.instantiate(env, false, new AussomList());
            wrapper.getMembers().add("obj", holder);
            return wrapper;
        } catch (aussomException ex) {
            // Spawners and listeners cannot throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /** The Java object of a handle, or of a wrapper's obj member; null otherwise. */
    private static Object unwrap(AussomType r) {
        if (!(r instanceof AussomObject ao)) return null;
        if (ao.getExternObject() instanceof AussomJavaObject ajo) return ajo.getObj();
        if (ao.getMembersOrNull() != null && ao.getMembersOrNull().get("obj") instanceof AussomObject oo
                && oo.getExternObject() instanceof AussomJavaObject ajo) {
            return ajo.getObj();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Function<SpawnData, Entity>> spawners(GameWorld world) {
        return (Map<String, Function<SpawnData, Entity>>) field(world, "entitySpawners");
    }

    @SuppressWarnings("unchecked")
    private static Map<EntityFactory, List<String>> factories(GameWorld world) {
        return (Map<EntityFactory, List<String>>) field(world, "entityFactories");
    }

    /**
     * Both tables are private GameWorld fields. Any reflective failure becomes
     * IllegalStateException naming the field.
     */
    private static Object field(GameWorld world, String name) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(world);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("GameWorld." + name + " is not reachable: " + e, e);
        }
    }
}
