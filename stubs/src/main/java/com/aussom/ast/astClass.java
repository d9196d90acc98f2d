// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

import com.aussom.Environment;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class known to the engine. The stand-in knows extern classes only: a script name bound to a
 * Java class whose public no-arg constructor makes the object behind each instance, and whose
 * public methods AussomType m(Environment, ArrayList&lt;AussomType&gt;) are the class's functions.
 */
public class astClass extends astNode {
    private final Class<?> externClass;
    private final Map<String, List<astFunctDef>> functions = new LinkedHashMap<>();
    private boolean extern = true;

    public astClass(String name, Class<?> externClass) {
        super("<extern " + externClass.getName() + ">", 0, 0, 0, 0);
        setName(name);
        this.externClass = externClass;
        for (Method m : externClass.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) || p.length != 2 || p[0] != Environment.class
                    || p[1] != ArrayList.class || !AussomType.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            functions.computeIfAbsent(m.getName(), k -> new ArrayList<>())
                    .add(new astFunctDef(getFileName(), m.getName(), m));
        }
    }

    /** Whether the class is static (one shared instance); the stand-in's extern classes are not. */
    public boolean isStatic() {
        return false;
    }

    /** Whether instantiate creates the Java object behind the new instance. */
    public void setExtern(boolean extern) {
        this.extern = extern;
    }

    public boolean hasAnyFunctionByName(String name) {
        return functions.containsKey(name);
    }

    public List<astFunctDef> getFunctionsByName(String name) {
        return functions.getOrDefault(name, List.of());
    }

    /**
     * Creates an instance. With extern on, the engine's security manager must allow the Java
     * class, whose no-arg constructor then makes the extern object.
     */
    public AussomType instantiate(Environment env, boolean getRef, AussomList args) throws aussomException {
        AussomObject ao = new AussomObject(this);
        if (extern) {
            env.getEngine().checkExternAllowed(externClass.getName());
            try {
                ao.setExternObject(externClass.getConstructor().newInstance());
            } catch (InvocationTargetException e) {
                throw new aussomException(getName() + ": constructor of " + externClass.getName()
                        + " failed: " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new aussomException(getName() + ": cannot create " + externClass.getName()
                        + ": " + e, e);
            }
        }
        return ao;
    }

    /**
     * Calls function fn on env.getClassInstance(), an instance of this class: the Java method runs
     * on its extern object with env and the argument list.
     */
    public AussomType call(Environment env, boolean getRef, String fn, AussomList args) throws aussomException {
        List<astFunctDef> defs = functions.get(fn);
        if (defs == null) {
            throw new aussomException(getName() + "." + fn + "(): no such function.");
        }
        AussomObject self = env.getClassInstance();
        Object target = self == null ? null : self.getExternObject();
        if (!externClass.isInstance(target)) {
            throw new aussomException(getName() + "." + fn + "(): no " + externClass.getName() + " object behind the instance.");
        }
        try {
            Object r = defs.get(0).getJavaMethod().invoke(target, env, args == null ? new ArrayList<AussomType>() : args.getValue());
            return r == null ? new AussomNull() : (AussomType) r;
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof aussomException ae) throw ae;
            throw new aussomException(getName() + "." + fn + "(): " + c, c);
        } catch (IllegalAccessException e) {
            throw new aussomException(getName() + "." + fn + "(): " + e, e);
        }
    }
}
