/*
 * Searches the registry behind a live status line, then prints each hit as one row of name,
 * version and description, padded into columns.
 */
package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

/** {@code apac -s <query>}: one row per matching package, its latest version and description. */
public final class Searcher {

    private final RegistryClient client;
    private final Tui tui;
    private final PrintStream out;

    public Searcher(RegistryClient client, Tui tui, PrintStream out) {
        this.client = client;
        this.tui = tui;
        this.out = out;
    }

    public void search(String query) throws IOException {
        tui.startStatus("Searching for '" + query + "'");
        List<RegistryClient.Hit> hits;
        try {
            hits = client.search(query);
            tui.tickStatus(100);
        } finally {
            tui.endStatus(null);
        }
        if (hits.isEmpty()) {
            tui.info("No packages match '" + query + "'");
            return;
        }
        // Column widths are the longest name and version: names "ab" and "abcd" give width 4,
        // padding "ab" to "ab  ".
        int nameWidth = hits.stream().mapToInt(h -> h.name().length()).max().orElse(0);
        int versionWidth = hits.stream().mapToInt(h -> h.version().length()).max().orElse(0);
        for (RegistryClient.Hit h : hits) {
            String description = h.description() == null ? "" : h.description();
            // strip drops the trailing padding left when a description is empty.
            out.println(String.format("%-" + nameWidth + "s  %-" + versionWidth + "s  %s", h.name(), h.version(), description).strip());
        }
    }
}
