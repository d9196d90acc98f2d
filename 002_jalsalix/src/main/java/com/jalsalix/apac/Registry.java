package com.jalsalix.apac;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The resolver's view of the registry: which published version of a package to install for a
 * range, and which versions of its dependencies go with it.
 *
 * <p>The compatibility check: every dependency range must hold for the version that will be
 * present, either the one already installed (in the lockfile) or the one picked in the same
 * resolution. The highest version matching the range whose dependencies pass the check wins; each
 * dependency that is not installed yet gets its own highest match. With {@code -fc} the check is
 * bypassed: the highest matching version is taken, and a dependency whose installed version does not
 * fit is replaced by its highest match.</p>
 */
public final class Registry {

    /**
     * Shared by every resolve call on this Registry, so later resolutions reuse what earlier ones
     * fetched.
     */
    private final RegistryClient client;
    /**
     * Published version lists per name, fetched on first use and kept for the life of this
     * Registry.
     */
    private final Map<String, List<String>> versions = new HashMap<>();
    /**
     * Keyed "name@version". Each map keeps the manifest's declaration order, which sets the order
     * dependencies are added to a plan.
     */
    private final Map<String, Map<String, VersionRange>> dependencies = new HashMap<>();

    public Registry(RegistryClient client) {
        this.client = client;
    }

    /** One package version to install. */
    record Pick(String name, String version) {}

    /**
     * Resolves {@code name@range} against the registry and the packages in {@code installed}.
     * Returns what to install, dependencies before their dependents; dependencies already installed
     * at a fitting version are left out.
     */
    List<Pick> resolve(String name, VersionRange range, Lockfile installed, boolean forced) throws IOException {
        // Candidates come highest first, so the reported conflict is the one of the highest
        // matching version.
        String firstConflict = null;
        for (String candidate : matching(name, range)) {
            // A fresh Plan per candidate, so picks made by a failed attempt never carry into the
            // next one.
            Plan plan = new Plan(installed, forced);
            String conflict = plan.add(name, candidate);
            if (conflict == null) {
                return plan.order;
            }
            if (firstConflict == null) {
                firstConflict = conflict;
            }
        }
        throw new RegistryClient.RegistryException("INCOMPATIBLE", "no version of " + name + " matching " + range
                + " fits the installed packages: " + firstConflict + " (-fc installs it anyway)");
    }

    /** The published zip of a picked version. */
    byte[] download(Pick pick) throws IOException {
        return client.download(pick.name(), pick.version());
    }

    /** Published versions of {@code name} in {@code range}, highest first. */
    private List<String> matching(String name, VersionRange range) throws IOException {
        List<String> published = versions.get(name);
        if (published == null) {
            published = client.versions(name);
            versions.put(name, published);
        }
        List<String> hits = new ArrayList<>();
        for (String v : published) {
            // Listed entries that are not full versions are skipped, so matches and compare never
            // see them.
            if (VersionRange.isVersion(v) && range.matches(v)) hits.add(v);
        }
        if (hits.isEmpty()) {
            throw new RegistryClient.RegistryException("NO_MATCH", "no published version of " + name + " matches "
                    + range + " (published: " + String.join(", ", published) + ")");
        }
        // Arguments swapped for descending order; index 0 is the highest match, which Plan.add
        // relies on.
        hits.sort((a, b) -> VersionRange.compare(b, a));
        return hits;
    }

    /** The dependencies declared in a published version's manifest. */
    private Map<String, VersionRange> dependenciesOf(String name, String version) throws IOException {
        String key = name + "@" + version;
        Map<String, VersionRange> deps = dependencies.get(key);
        if (deps == null) {
            deps = new LinkedHashMap<>();
            // A manifest with no "dependencies", or one that is not an object, gives an empty map.
            Object raw = client.manifest(name, version).get("dependencies");
            if (raw instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // A malformed range throws IllegalArgumentException and ends the whole
                    // resolution.
                    deps.put(String.valueOf(e.getKey()), VersionRange.parse(String.valueOf(e.getValue())));
                }
            }
            dependencies.put(key, deps);
        }
        return deps;
    }

    /** One attempt at resolving: the versions picked so far, in install order. */
    private final class Plan {
        final Lockfile installed;
        final boolean forced;
        final Map<String, String> picked = new HashMap<>();
        final List<Pick> order = new ArrayList<>();

        Plan(Lockfile installed, boolean forced) {
            this.installed = installed;
            this.forced = forced;
        }

        /** Adds name@version and its dependencies; returns the first conflict, or null. */
        String add(String name, String version) throws IOException {
            // Recorded before descending, so a dependency cycle back to this name hits the picked
            // branch instead of recursing without end.
            picked.put(name, version);
            for (Map.Entry<String, VersionRange> d : dependenciesOf(name, version).entrySet()) {
                String dep = d.getKey();
                VersionRange range = d.getValue();
                String present = picked.get(dep);
                if (present != null) {
                    // With forced, a picked version is kept even when this range rejects it.
                    if (!forced && !range.matches(present)) {
                        return name + " " + version + " needs " + dep + " " + range + " but " + dep + " " + present + " is picked";
                    }
                    continue;
                }
                Lockfile.Entry entry = installed.find(dep);
                // A fitting installed dependency is neither picked nor added to order.
                if (entry != null && range.matches(entry.getVersion())) {
                    continue;
                }
                if (entry != null && !forced) {
                    return name + " " + version + " needs " + dep + " " + range + " but " + dep + " "
                            + entry.getVersion() + " is installed";
                }
                // Only the highest match is tried, never a lower one. With forced, this also
                // replaces an installed version that does not fit. No match at all throws
                // NO_MATCH.
                String conflict = add(dep, matching(dep, range).get(0));
                if (conflict != null) {
                    return conflict;
                }
            }
            // Added after all its dependencies have returned, so order lists dependencies before
            // dependents.
            order.add(new Pick(name, version));
            return null;
        }
    }
}
