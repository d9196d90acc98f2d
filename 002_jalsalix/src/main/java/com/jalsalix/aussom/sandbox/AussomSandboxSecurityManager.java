package com.jalsalix.aussom.sandbox;

import com.aussom.SecurityManagerImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Sandbox security manager. Restricts the fx object-bridge (aji) channel to an
 * explicit allowlist of class names and restricts extern classes to a separate
 * allowlist.
 *
 * The default aji allowlist is read from the bundled fx-allowlist.txt resource.
 * The default extern allowlist uses wildcards (com.aussom.stdlib.*,
 * com.aussom.types.*) plus a few named classes; further entries must be added
 * explicitly with allowExtern.
 */
public class AussomSandboxSecurityManager extends SecurityManagerImpl {

    /**
     * Resolved relative to this class's package, so the file must sit beside the class on the
     * classpath.
     */
    private static final String LIST_RESOURCE = "fx-allowlist.txt";

    /** Property key for extern class allowlist enforcement. */
    public static final String EXTERN_ENFORCE = "aussom.extern.allowlist.enforce";

    /** Property key for the extern class allowlist itself. */
    public static final String EXTERN_ALLOWED = "aussom.extern.allowed";

    /** Property key controlling whether include paths follow symlinks. */
    public static final String SYMLINK_FOLLOW = "aussom.include.symlink.follow";

    /**
     * Default extern class allowlist.
     */
    private static final String[] DEFAULT_EXTERN_ALLOWED = {
        "com.aussom.stdlib.*",
        "com.aussom.types.*",
        "com.jalsalix.aussom.stdlib.AussomFx",
        "com.jalsalix.aussom.stdlib.AussomFxApp",
        "com.jalsalix.aussom.stdlib.AussomAJI",
        "com.jalsalix.aussom.stdlib.AussomJavaObject",
        "com.jalsalix.agr.bridge.AgrBridge",
    };

    public AussomSandboxSecurityManager() {
        this(defaultAllowList());
    }

    /**
     * The list is copied, so later changes to the caller's collection do not reach this manager;
     * use allow and remove instead.
     */
    public AussomSandboxSecurityManager(Collection<String> allowed) {
        // Enable aji and point its allowlist at the provided class-name set.
        // Enforcement is turned ON — without enforcement the pointer is advisory.
        this.props.put("aussom.aji.invoke", true);
        this.props.put("aussom.aji.getmember", true);
        this.props.put("aussom.aji.setmember", true);
        this.props.put("aussom.aji.object.create", true);
        this.props.put("aussom.aji.static.invoke", true);
        this.props.put("aussom.aji.static.getmember", true);
        this.props.put("aussom.aji.static.setmember", true);
        // Without this flag the allowlist below is only advisory and every aji permission granted
        // above applies to any class.
        this.props.put("aussom.aji.allowlist.enforce", true);
        this.props.put("aussom.aji.allowed", new ArrayList<>(allowed));

        // Extern class allowlist — deny-by-absence.
        this.props.put(EXTERN_ENFORCE, true);
        // Copied into a mutable ArrayList because allowExtern and removeExtern edit the stored
        // list in place.
        this.props.put(EXTERN_ALLOWED, new ArrayList<>(Arrays.asList(DEFAULT_EXTERN_ALLOWED)));

        // Symlink-follow off.
        this.props.put(SYMLINK_FOLLOW, false);

        // Script mode on.
        this.props.put("aussom.script.mode.enable", true);

        // Scripts may not change security manager properties.
        this.props.put("securitymanager.property.set", false);
    }

    /**
     * Adds one or more class names to the aji allowlist.
     */
    public void allow(String... names) {
        // Must match the key the constructor writes; a mismatch would make allow edit a list
        // nothing reads.
        String prop = "aussom.aji.allowed";
        Object cur = this.props.get(prop);
        List<String> list;
        // Edits the stored list in place, so the change takes effect without a new put; a missing
        // or non-list value is replaced with a fresh list.
        if (cur instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<String> typed = (List<String>) cur;
            list = typed;
        } else {
            list = new ArrayList<>();
            this.props.put(prop, list);
        }
        for (String n : names) {
            // Null names are skipped and duplicates are ignored, so calling allow twice with the
            // same name leaves one entry.
            if (n != null && !list.contains(n)) {
                list.add(n);
            }
        }
    }

    /**
     * Remove one or more class names from the aji allowlist.
     */
    public void remove(String... names) {
        String prop = "aussom.aji.allowed";
        Object cur = this.props.get(prop);
        // With no list stored there is nothing to remove; no list is created here.
        if (!(cur instanceof List<?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) cur;
        for (String n : names) {
            // Removes one occurrence; allow keeps entries unique, so that clears the name. A null
            // or absent name is a no-op.
            list.remove(n);
        }
    }

    /**
     * Add one or more entries to the extern class allowlist.
     */
    public void allowExtern(String... names) {
        // Same edit-in-place rules as allow, applied to the extern list.
        Object cur = this.props.get(EXTERN_ALLOWED);
        List<String> list;
        if (cur instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<String> typed = (List<String>) cur;
            list = typed;
        } else {
            list = new ArrayList<>();
            this.props.put(EXTERN_ALLOWED, list);
        }
        for (String n : names) {
            // Wildcard entries such as "com.aussom.stdlib.*" are stored as plain strings; they are
            // matched only as exact text here, not expanded.
            if (n != null && !list.contains(n)) {
                list.add(n);
            }
        }
    }

    /**
     * Remove one or more entries from the extern class allowlist.
     */
    public void removeExtern(String... names) {
        // Matching is on exact text, so removing a wildcard needs the same string, for example
        // "com.aussom.types.*".
        Object cur = this.props.get(EXTERN_ALLOWED);
        if (!(cur instanceof List<?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) cur;
        for (String n : names) {
            list.remove(n);
        }
    }

    /**
     * Read the bundled fx-allowlist.txt from the classpath. Blank lines and
     * comment lines (starting with '#') are skipped. Returns an empty list if
     * the resource is missing or cannot be read.
     */
    public static List<String> defaultAllowList() {
        List<String> out = new ArrayList<>();
        InputStream in = AussomSandboxSecurityManager.class.getResourceAsStream(LIST_RESOURCE);
        if (in == null) {
            // A missing resource gives an empty aji allowlist, which means no class is allowed
            // while enforcement is on.
            return out;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are trimmed first, so "  # note" counts as a comment and "  a.B  " is
                // stored as "a.B".
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    continue;
                }
                out.add(t);
            }
        } catch (IOException ignored) {
            // Partial reads are discarded: a read error gives an empty list, not the lines read so
            // far.
            return new ArrayList<>();
        }
        return out;
    }
}
