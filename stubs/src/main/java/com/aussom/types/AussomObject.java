// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import com.aussom.ast.astClass;

/** An instance of a class; for an extern class it holds the Java object behind it. */
public class AussomObject extends AussomType {
    private final astClass classDef;
    private Members members;
    private Object externObject;

    public AussomObject(astClass classDef) {
        super(cType.cObject);
        this.classDef = classDef;
    }

    public astClass getClassDef() {
        return classDef;
    }

    public Object getExternObject() {
        return externObject;
    }

    public void setExternObject(Object externObject) {
        this.externObject = externObject;
    }

    /** The members, created on first use. */
    public synchronized Members getMembers() {
        if (members == null) members = new Members();
        return members;
    }

    /** The members, or null while none was ever added. */
    public synchronized Members getMembersOrNull() {
        return members;
    }

    public void addMember(String name, AussomType v) {
        getMembers().add(name, v);
    }

    @Override
    public String getValueString() {
        String cn = classDef == null ? "object" : classDef.getName();
        return externObject == null ? cn : cn + "(" + externObject + ")";
    }
}
