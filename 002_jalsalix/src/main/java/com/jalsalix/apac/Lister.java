/*
 * Lists a package's published versions or prints one version's manifest as block YAML. The
 * argument is split at its first '@' to choose between the two.
 */
package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * {@code apac -l <name>} lists a package's published versions, oldest first;
 * {@code apac -l <name>@<version>} prints that version's manifest as package.yaml text.
 */
public final class Lister {

    private final RegistryClient client;
    private final Tui tui;
    private final PrintStream out;

    public Lister(RegistryClient client, Tui tui, PrintStream out) {
        this.client = client;
        this.tui = tui;
        this.out = out;
    }

    public void show(String nameOrNameAtVersion) throws IOException {
        int at = nameOrNameAtVersion.indexOf('@');
        if (at < 0) {
            List<String> versions = client.versions(nameOrNameAtVersion);
            // This sorts the client's list in place, so versions must return a modifiable list.
            versions.sort(VersionRange::compare);
            // The count goes through tui while the versions go to out, so out carries only one
            // version per line.
            tui.info(nameOrNameAtVersion + ": " + versions.size() + " published version" + (versions.size() == 1 ? "" : "s"));
            for (String v : versions) {
                out.println(v);
            }
            return;
        }
        String name = nameOrNameAtVersion.substring(0, at);
        String version = nameOrNameAtVersion.substring(at + 1);
        // An empty name such as "@1.0.0", or a version that isVersion rejects, is refused before
        // any registry call.
        if (name.isEmpty() || !VersionRange.isVersion(version)) {
            throw new IllegalArgumentException("-l expects <name> or <name>@<version> with a full version such as 1.0.0; got: "
                    + nameOrNameAtVersion);
        }
        Map<String, Object> manifest = client.manifest(name, version);
        out.print(Packager.blockYaml(manifest));
        // Flushing makes the manifest text reach out even when that stream is buffered.
        out.flush();
    }
}
