package com.jalsalix.agr.bridge;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Wraps a host-side JavaFX object as the corresponding agr std-libs class instance.
 */
public final class AussomWrap {
    private AussomWrap() {}

    /**
     * Create an {@code AussomJavaObject} handle for {@code value} and instantiate the
     * named aussom class with that handle. When {@code wrapperClassName} is not a
     * loaded class, the handle itself is returned. When the handle constructor
     * fails, the default constructor is used and the handle is set as member
     * {@code obj}.
     *
     * @param env aussom environment
     * @param value host-side JavaFX object (e.g. a {@code Pane} or a node)
     * @param wrapperClassName aussom class to instantiate (e.g. "Pane", "Button")
     * @param typeName name to assign to the {@code AussomJavaObject} instance
     *                 before wrapping
     *
     * @return wrapped instance, or the {@code AussomJavaObject} handle
     */
    public static AussomType wrapAsClass(Environment env, Object value,
                                         String wrapperClassName, String typeName) {
        // Engine errors are rethrown unchecked, so callers need no throws clause.
        try {
            Engine eng = env.getEngine();
            AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ajoHolder.getExternObject();
            ajo.setObj(value);
            ajo.setName(typeName);

            // With no such class loaded, the script receives the bare handle instead of a wrapper
            // object.
            if (!eng.getClasses().containsKey(wrapperClassName)) return ajoHolder;

            astClass ac = env.getClassByName(wrapperClassName);
            AussomList sArgs = new AussomList();
            sArgs.add(ajoHolder);
            AussomType wrapped = ac.instantiate(env, false, sArgs);
            // A null or exception result from the one-argument constructor falls through to the
            // no-argument constructor below.
            if (wrapped != null && !wrapped.isEx()) return wrapped;

            wrapped = ac.instantiate(env, false, new AussomList());
            // The handle is attached as member obj by hand, because the default constructor did
            // not receive it.
            if (wrapped instanceof AussomObject) {
                ((AussomObject) wrapped).addMember("obj", ajoHolder);
            }
            return wrapped;
        } catch (aussomException e) {
            throw new RuntimeException(e);
        }
    }
}
