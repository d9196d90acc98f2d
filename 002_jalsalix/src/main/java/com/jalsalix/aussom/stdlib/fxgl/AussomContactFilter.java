package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.physics.box2d.callbacks.ContactFilter;
import com.almasb.fxgl.physics.box2d.dynamics.Fixture;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link ContactFilter}.
 *
 * Callback signature: {@code onShouldCollide(Fixture a, Fixture b)} →
 * {@code AussomBool}. Both fixtures are passed as {@code AussomJavaObject}
 * handles. If unset, or the callback doesn't return a bool, super's
 * default is used.
 */
public class AussomContactFilter extends ContactFilter {
    private final Environment env;

    private AussomCallback onShouldCollide;

    public AussomContactFilter(Environment env) {
        this.env = env;
    }

    public void setOnShouldCollide(AussomCallback cb) { this.onShouldCollide = cb; }

    @Override
    public boolean shouldCollide(Fixture fixtureA, Fixture fixtureB) {
        // Unset filter keeps FXGL's stock collision rules.
        if (onShouldCollide == null) {
            return super.shouldCollide(fixtureA, fixtureB);
        }
        AussomList args = new AussomList();
        args.add(wrap(fixtureA));
        args.add(wrap(fixtureB));
        AussomType ret = onShouldCollide.call(env, args);
        // Only a script bool decides; any other return, including null, defers to the stock rule
        // rather than forcing a collision or blocking one.
        if (ret instanceof AussomBool)
            return ((AussomBool) ret).getValue();
        // Default to super's behavior on bad/missing return.
        return super.shouldCollide(fixtureA, fixtureB);
    }

    private AussomObject wrap(Object o) {
        Engine eng = env.getEngine();
        try {
            AussomObject wrapper = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(o);
            // Fixtures handed in by the physics engine are assumed non-null here; getClass would
            // throw on null.
            javaObject.setName(o.getClass().getName());
            return wrapper;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
