/*
 * Lets an Aussom callback supply the geometry of an FXGL custom 3D shape. createMesh calls the
 * callback with no arguments and turns its result into a JavaFX Mesh, falling back to an empty
 * TriangleMesh. updateMeshNow reruns that and installs the result.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.scene3d.CustomShape3D;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;

public class AussomCustomShape3D extends CustomShape3D {
    private final Environment env;
    private AussomCallback onCreateMeshCb;

    public AussomCustomShape3D(Environment env) {
        this.env = env;
    }

    public void setOnCreateMesh(AussomCallback cb) { this.onCreateMeshCb = cb; }

    /**
     * Calls the callback again and installs whatever mesh it yields, so changes on the script side
     * take effect at once.
     */
    public void updateMeshNow() { setMesh(createMesh()); }

    @Override
    protected Mesh createMesh() {
        // With no callback set, the shape gets an empty mesh rather than null.
        if (onCreateMeshCb == null) return new TriangleMesh();

        AussomType ret = onCreateMeshCb.call(env, new AussomList());
        Mesh m = unwrapMesh(ret);
        return m != null ? m : new TriangleMesh();
    }

    /**
     * Accepts either a result whose extern object is an AussomJavaObject, or a script object
     * holding one under the member "obj". Anything that does not end up wrapping a Mesh gives
     * null.
     */
    private Mesh unwrapMesh(AussomType ret) {
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        if (ret instanceof AussomObject) {
            AussomObject ao = (AussomObject) ret;
            Object ext = ao.getExternObject();
            if (ext instanceof AussomJavaObject) {
                backing = ((AussomJavaObject) ext).getObj();
            } else {
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        if (backing instanceof Mesh) return (Mesh) backing;
        return null;
    }
}
