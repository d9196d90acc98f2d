// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.stdlib;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

/** System information of the interpreter. */
public class ASys {
    private ASys() {
    }

    /**
     * The install root: the directory that holds the interpreter's jar (or class directory),
     * or the system property aussom.home when set.
     */
    public static String _getAssemblyPath() throws URISyntaxException {
        String home = System.getProperty("aussom.home");
        if (home != null) return home;
        Path p = Path.of(ASys.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return (Files.isDirectory(p) ? p : p.getParent()).toString();
    }
}
