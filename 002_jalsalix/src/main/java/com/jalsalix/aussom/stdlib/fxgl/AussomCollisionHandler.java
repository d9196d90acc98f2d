package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.physics.CollisionHandler;
import com.almasb.fxgl.physics.HitBox;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link CollisionHandler}. Collision events are
 * dispatched only if a matching callback is registered — missing
 * callbacks are silently skipped.
 *
 * Callback signatures:
 * <ul>
 *   <li>{@code onCollisionBegin(Entity a, Entity b)} — fires when
 *       colliding entities first contact.</li>
 *   <li>{@code onCollision(Entity a, Entity b)} — fires every tick
 *       contact persists.</li>
 *   <li>{@code onCollisionEnd(Entity a, Entity b)} — fires when
 *       colliding entities separate.</li>
 *   <li>{@code onHitBoxTrigger($a, $b, $hitboxA, $hitboxB)} — fires
 *       when two specific hitboxes overlap (delivers the underlying
 *       FXGL hitbox handles as opaque objects).</li>
 * </ul>
 */
public class AussomCollisionHandler extends CollisionHandler {
    private final Environment env;

    private AussomCallback onBegin;
    private AussomCallback onActive;
    private AussomCallback onEnd;
    private AussomCallback onHitBox;

    /**
     * objA and objB are passed straight to FXGL's CollisionHandler to pick which entity types this
     * handler matches.
     */
    public AussomCollisionHandler(Environment env, Object objA, Object objB) {
        super(objA, objB);
        this.env = env;
    }

    public void setOnCollisionBegin(AussomCallback cb) { this.onBegin = cb; }
    public void setOnCollision(AussomCallback cb)      { this.onActive = cb; }
    public void setOnCollisionEnd(AussomCallback cb)   { this.onEnd = cb; }
    public void setOnHitBoxTrigger(AussomCallback cb)  { this.onHitBox = cb; }

    @Override
    protected void onCollisionBegin(Entity a, Entity b) { dispatch(onBegin, a, b); }

    @Override
    protected void onCollision(Entity a, Entity b)      { dispatch(onActive, a, b); }

    @Override
    protected void onCollisionEnd(Entity a, Entity b)   { dispatch(onEnd, a, b); }

    @Override
    protected void onHitBoxTrigger(Entity a, Entity b,
                                   HitBox boxA,
                                   HitBox boxB) {
        // Without a hitbox callback no wrappers are built, so entity and hitbox wrapping cost is
        // only paid when someone listens.
        if (onHitBox == null) return;
        AussomList args = new AussomList();
        args.add(wrapEntity(a));
        args.add(wrapEntity(b));
        // Hitboxes never get a script class, so they always arrive as raw handles, unlike the
        // entities beside them.
        args.add(wrapRawObject(boxA));
        args.add(wrapRawObject(boxB));
        onHitBox.call(env, args);
    }

    /* Generic raw-Java-object wrapper — used for the HitBox handles. */
    private AussomObject wrapRawObject(Object o) {
        try {
            AussomObject wrapper = env.getEngine().instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(o);
            // o must be non-null here; getClass would throw otherwise.
            javaObject.setName(o.getClass().getName());
            return wrapper;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void dispatch(AussomCallback cb, Entity a, Entity b) {
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrapEntity(a));
        args.add(wrapEntity(b));
        cb.call(env, args);
    }

    private AussomObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            AussomObject wrapper;
            // When the script Entity class is loaded, callbacks receive a real Entity script
            // object with the FXGL entity in its obj member; otherwise a bare handle is passed.
            if (eng.getClasses().containsKey("Entity")) {
                astClass clazz = env.getClassByName("Entity");
                // Instantiated with an empty argument list; obj is attached afterwards, so the
                // constructor must not rely on obj.
                wrapper = (AussomObject) clazz.instantiate(env, false, new AussomList());
                AussomObject holder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject javaObject = (AussomJavaObject) holder.getExternObject();
                javaObject.setObj(e);
                javaObject.setName(e.getClass().getName());
                wrapper.getMembers().add("obj", holder);
                return wrapper;
            }
            wrapper = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(e);
            javaObject.setName(e.getClass().getName());
            return wrapper;
        } catch (aussomException ex) {
            // Collision hooks cannot throw checked exceptions, so script errors surface unchecked.
            throw new RuntimeException(ex);
        }
    }
}
