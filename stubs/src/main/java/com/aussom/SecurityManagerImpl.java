// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import java.util.HashMap;
import java.util.Map;

/**
 * An engine's policy: named properties. The engine reads "aussom.extern.allowlist.enforce"
 * (Boolean) and "aussom.extern.allowed" (list of Java class names, "pkg.*" for a package and
 * its subpackages) when it creates the Java object of an extern class.
 */
public class SecurityManagerImpl {
    protected Map<String, Object> props = new HashMap<>();

    public SecurityManagerImpl() {
    }
}
