/*
 * Tests AussomSandboxSecurityManager in three ways: its default allow list read from a bundled
 * resource, edits to the aji list it keeps in props, and how an Engine with the manager installed
 * refuses to instantiate extern classes missing from the list. The engine test shows that
 * allowExtern and removeExtern take effect on the next instantiateObject call without reinstalling
 * the manager.
 */
package com.jalsalix.aussom.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.ast.aussomException;
import com.jalsalix.aussom.stdlib.AussomJavaObject;
import com.jalsalix.aussom.stdlib.AussomOs;

import java.util.List;

import org.junit.jupiter.api.Test;

class AussomSandboxSecurityManagerTest {

    @Test
    void defaultAllowListIsReadFromTheBundledResource() {
        List<String> list = AussomSandboxSecurityManager.defaultAllowList();
        assertTrue(list.contains("javafx.scene.control.Button"), list.toString());
        // Comment lines and blank lines of the resource are dropped when it is read.
        assertTrue(list.stream().noneMatch(s -> s.startsWith("#") || s.isBlank()));
    }

    @Test
    void allowAndRemoveEditTheAjiListWithoutDuplicates() {
        // The aji list as it is stored in props.
        var sm = new AussomSandboxSecurityManager(List.of("a.B")) {
            // The anonymous subclass reaches props, where the list lives under aussom.aji.allowed.
            Object aji() { return props.get("aussom.aji.allowed"); }
        };
        // Duplicates, both within the arguments and against entries already present, are skipped
        // along with null, and first-seen order is kept.
        sm.allow("a.B", "c.D", null, "c.D");
        assertEquals(List.of("a.B", "c.D"), sm.aji());
        // A name not in the list (x.Y) is ignored.
        sm.remove("a.B", "x.Y");
        assertEquals(List.of("c.D"), sm.aji());
    }

    @Test
    void engineRefusesExternsOutsideTheListUntilAllowed() throws Exception {
        Engine engine = new Engine();
        engine.addExternClass("os", AussomOs.class);
        engine.addExternClass("AussomJavaObject", AussomJavaObject.class);
        AussomSandboxSecurityManager sm = new AussomSandboxSecurityManager();
        engine.setSecurityManager(sm);

        // The no-argument manager's default list lets AussomJavaObject through but not AussomOs.
        assertNotNull(engine.instantiateObject("AussomJavaObject").getExternObject());
        assertThrows(aussomException.class, () -> engine.instantiateObject("os"));
        sm.allowExtern(AussomOs.class.getName());
        assertTrue(engine.instantiateObject("os").getExternObject() instanceof AussomOs);
        // Removal takes effect at once: the next instantiation is refused again.
        sm.removeExtern(AussomOs.class.getName());
        assertThrows(aussomException.class, () -> engine.instantiateObject("os"));
        // A wildcard entry covers the package.
        sm.allowExtern("com.jalsalix.aussom.stdlib.*");
        assertTrue(engine.instantiateObject("os").getExternObject() instanceof AussomOs);
    }
}
