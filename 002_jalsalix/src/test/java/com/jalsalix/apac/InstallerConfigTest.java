/*
 * Parses an installer block from YAML with SnakeYAML, then checks that fromMap rejects the
 * Windows-only msi type listed under linux. The error message must name the key path, the type and
 * both platforms.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class InstallerConfigTest {

    /**
     * Returns the map under the top-level installer key, or null when that key is absent.
     */
    private static Map<String, Object> block(String yaml) {
        Map<String, Object> root = new Yaml().load(yaml);
        @SuppressWarnings("unchecked")
        Map<String, Object> installer = (Map<String, Object>) root.get("installer");
        return installer;
    }

    @Test
    void typeOfAnotherPlatformIsRefused() {
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> InstallerConfig.fromMap(block(
                "installer:\n"
                + "  appName: Demo\n  vendor: V\n  copyright: C\n  description: D\n  mainScript: demo.aus\n"
                + "  linux:\n    types: [msi]\n")));
        assertEquals("installer.linux.types: 'msi' is for platform WINDOWS, not LINUX", ex.getMessage());
    }
}
