/*
 * Turns the parsed installer mapping of a build yaml into a tree of configuration objects exposed
 * through read-only getters, and builds a default mapping that the same parser accepts. fromMap
 * reads the global fields through small typed helpers, then passes each platform key to
 * parsePlatform, which calls one parser each for types, file associations, launchers, bundle and
 * signing. Every shape or type problem becomes an IllegalArgumentException naming the yaml path or
 * key. The enums resolve the host platform and architecture from system properties and tie each
 * installer type to the stanza that may list it. Naming helpers derive file-safe names and slugs
 * from the app name, and scaffoldYaml uses the slug to build a starter block.
 */
package com.jalsalix.apac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Packaging configuration extracted from the {@code installer:} block of a
 * build yaml.
 *
 * <p>The block carries the global metadata (vendor, copyright, description,
 * version) plus per-platform stanzas for {@code linux}, {@code windows} and
 * {@code macos}.</p>
 *
 * <ul>
 *   <li>{@code null} map → no installer block, {@link #fromMap} returns
 *       {@code null}.</li>
 *   <li>Block present but all of {@code linux}, {@code
 *       windows}, {@code macos} are absent → fail at parse time
 *       (the block would be a no-op).</li>
 * </ul>
 */
public final class InstallerConfig {

    /** A platform an installer may target. */
    public enum Platform {
        LINUX, WINDOWS, MACOS;
        /**
         * Lowercase constant name, which is exactly the key fromMap looks up for that stanza
         * (LINUX gives "linux"); parseTypes relies on the reverse mapping through valueOf on the
         * uppercased key.
         */
        public String yamlKey() { return name().toLowerCase(Locale.ROOT); }

        /** Resolve the host platform from {@code os.name}. */
        public static Platform host() {
            // A missing os.name falls back to the empty string, which matches neither test and so
            // resolves to LINUX, as does any name containing neither "win" nor "mac".
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // The "win" test runs before "mac", so a name containing both substrings resolves to
            // WINDOWS.
            if (os.contains("win")) return WINDOWS;
            if (os.contains("mac")) return MACOS;
            return LINUX;
        }
    }

    /** A CPU architecture an installer may target. */
    public enum Arch {
        X64, AARCH64, OTHER;

        /** Resolve the host's architecture from {@code os.arch}. */
        public static Arch host() {
            // strip removes surrounding whitespace before the exact comparisons below; an unset
            // property becomes the empty string and ends in OTHER.
            String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT).strip();
            if (a.equals("aarch64") || a.equals("arm64")) return AARCH64;
            // Several spellings of 64-bit x86 map to X64, e.g. "amd64" and "x86_64"; any other
            // value, such as "x86", gives OTHER rather than an error.
            if (a.equals("amd64") || a.equals("x86_64") || a.equals("x86-64")) return X64;
            return OTHER;
        }

        /** Lowercase label of this architecture. */
        public String label() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The closed set of jpackage targets we support. */
    public enum InstallerType {
        /**
         * APP_IMAGE has no platform, so parseTypes accepts it in any stanza; every other type is
         * bound to exactly one platform and rejected elsewhere.
         */
        APP_IMAGE("app-image", null),
        DEB("deb", Platform.LINUX),
        RPM("rpm", Platform.LINUX),
        MSI("msi", Platform.WINDOWS),
        EXE("exe", Platform.WINDOWS),
        PKG("pkg", Platform.MACOS),
        DMG("dmg", Platform.MACOS);

        /**
         * Matched case-insensitively by parse, so "DEB" and "deb" both give DEB.
         */
        private final String yamlValue;
        private final Platform platform;

        InstallerType(String yamlValue, Platform platform) {
            this.yamlValue = yamlValue;
            this.platform = platform;
        }

        /** The string used in the yaml (matches the jpackage {@code --type} arg). */
        public String yamlValue() { return yamlValue; }

        /** The platform this type targets, or {@code null} for cross-platform. */
        public Platform platform() { return platform; }

        /**
         * Linear scan over the seven constants; a null or unknown string matches nothing and
         * throws. The message lists the enum constant names, such as APP_IMAGE and DEB, not the
         * lowercase yaml values.
         */
        public static InstallerType parse(String s) {
            for (InstallerType t : values()) {
                if (t.yamlValue.equalsIgnoreCase(s)) return t;
            }
            throw new IllegalArgumentException(
                "unknown installer type '" + s + "'; valid: " + Arrays.toString(values()));
        }
    }

    /**
     * Defaults to true when omitted; a block with enabled false is still fully validated,
     * including the rule that a platform must be declared.
     */
    private final boolean enabled;
    private final String appName;
    /**
     * Optional, so null when absent, unlike the other global strings, which are required.
     */
    private final String version;
    private final String vendor;
    private final String copyright;
    private final String description;
    private final String mainScript;
    /**
     * Lists are stored as handed to the constructor; fromMap always supplies fresh lists, empty
     * when the key is absent.
     */
    private final List<String> appArgs;
    private final List<String> javaOptions;
    /**
     * Each stanza is null when its key is absent or mapped to null; fromMap guarantees at least
     * one of the three is non-null.
     */
    private final PlatformConfig linux;
    private final PlatformConfig windows;
    private final PlatformConfig macos;

    /**
     * Package-private and performs no validation: the invariants of this class, such as a
     * non-empty platform set and non-empty types lists, hold only for instances built by fromMap.
     */
    InstallerConfig(boolean enabled, String appName, String version, String vendor,
                    String copyright, String description, String mainScript,
                    List<String> appArgs, List<String> javaOptions,
                    PlatformConfig linux, PlatformConfig windows, PlatformConfig macos) {
        this.enabled = enabled;
        this.appName = appName;
        this.version = version;
        this.vendor = vendor;
        this.copyright = copyright;
        this.description = description;
        this.mainScript = mainScript;
        this.appArgs = appArgs;
        this.javaOptions = javaOptions;
        this.linux = linux;
        this.windows = windows;
        this.macos = macos;
    }

    // ── public getters ───────────────────────────────────────────────────

    public boolean isEnabled() { return enabled; }
    public String getAppName() { return appName; }
    public String getVersion() { return version; }
    public String getVendor() { return vendor; }
    public String getCopyright() { return copyright; }
    public String getDescription() { return description; }
    public String getMainScript() { return mainScript; }
    /**
     * List getters wrap the stored list in an unmodifiable view rather than copying it, so callers
     * cannot change the configuration through them.
     */
    public List<String> getAppArgs() { return Collections.unmodifiableList(appArgs); }
    public List<String> getJavaOptions() { return Collections.unmodifiableList(javaOptions); }
    public PlatformConfig getLinux() { return linux; }
    public PlatformConfig getWindows() { return windows; }
    public PlatformConfig getMacos() { return macos; }

    /**
     * Maps a platform to its stanza and may return null for an undeclared one. The default branch
     * completes the method's return paths; a null argument fails in the switch with a
     * NullPointerException before any case is chosen.
     */
    public PlatformConfig get(Platform p) {
        switch (p) {
            case LINUX:   return linux;
            case WINDOWS: return windows;
            case MACOS:   return macos;
            default: throw new IllegalArgumentException("unknown platform: " + p);
        }
    }

    /** The platforms this installer block declares. Cannot be empty (parse rejects that). */
    public Set<Platform> declaredPlatforms() {
        // LinkedHashSet keeps the fixed LINUX, WINDOWS, MACOS order regardless of yaml key order,
        // and each call returns a new mutable set.
        Set<Platform> out = new LinkedHashSet<>();
        if (linux != null) out.add(Platform.LINUX);
        if (windows != null) out.add(Platform.WINDOWS);
        if (macos != null) out.add(Platform.MACOS);
        return out;
    }

    /** Top-level + per-platform javaOptions, top-level first. */
    public List<String> effectiveJavaOptions(Platform p) {
        // Builds a new list with top-level options first, then the stanza's own. For example
        // top-level [-Xmx1g] and linux [-Dx=1] give [-Xmx1g, -Dx=1] for LINUX; for an undeclared
        // platform pc is null and only the top-level options come back. Duplicates across the two
        // levels are kept.
        PlatformConfig pc = get(p);
        List<String> out = new ArrayList<>(javaOptions);
        if (pc != null) out.addAll(pc.getJavaOptions());
        return out;
    }

    // ── nested types ─────────────────────────────────────────────────────

    public static final class PlatformConfig {
        /**
         * Non-empty and limited to this platform's types or app-image when built by parsePlatform;
         * duplicates are kept in yaml order.
         */
        private final List<InstallerType> types;
        /**
         * Null when the stanza has no icon key; shortcut and console default to false.
         */
        private final String icon;
        private final boolean shortcut;
        private final boolean console;
        private final List<FileAssociation> fileAssociations;
        private final List<Launcher> launchers;
        private final List<String> javaOptions;
        /**
         * Never null after parsing: an absent bundle or signing key yields BundleConfig.empty() or
         * SigningConfig.disabled().
         */
        private final BundleConfig bundle;
        private final SigningConfig signing;
        /**
         * Strings from the stanza's raw list, kept in yaml order with null entries turned into
         * empty strings.
         */
        private final List<String> raw;

        PlatformConfig(List<InstallerType> types, String icon, boolean shortcut,
                       boolean console, List<FileAssociation> fileAssociations,
                       List<Launcher> launchers, List<String> javaOptions,
                       BundleConfig bundle, SigningConfig signing, List<String> raw) {
            this.types = types;
            this.icon = icon;
            this.shortcut = shortcut;
            this.console = console;
            this.fileAssociations = fileAssociations;
            this.launchers = launchers;
            this.javaOptions = javaOptions;
            this.bundle = bundle;
            this.signing = signing;
            this.raw = raw;
        }

        public List<InstallerType> getTypes() { return Collections.unmodifiableList(types); }
        public String getIcon() { return icon; }
        public boolean isShortcut() { return shortcut; }
        public boolean isConsole() { return console; }
        public List<FileAssociation> getFileAssociations() { return Collections.unmodifiableList(fileAssociations); }
        public List<Launcher> getLaunchers() { return Collections.unmodifiableList(launchers); }
        public List<String> getJavaOptions() { return Collections.unmodifiableList(javaOptions); }
        public BundleConfig getBundle() { return bundle; }
        public SigningConfig getSigning() { return signing; }
        public List<String> getRaw() { return Collections.unmodifiableList(raw); }
    }

    public static final class BundleConfig {
        /**
         * Both flags default to false and both lists to empty when their keys are missing from the
         * bundle mapping.
         */
        private final boolean fx;
        private final boolean gtk4;
        private final List<String> extraJars;
        private final List<String> extraResources;

        BundleConfig(boolean fx, boolean gtk4,
                     List<String> extraJars, List<String> extraResources) {
            this.fx = fx;
            this.gtk4 = gtk4;
            this.extraJars = extraJars;
            this.extraResources = extraResources;
        }

        public boolean isFx() { return fx; }
        public boolean isGtk4() { return gtk4; }
        public List<String> getExtraJars() { return Collections.unmodifiableList(extraJars); }
        public List<String> getExtraResources() { return Collections.unmodifiableList(extraResources); }

        /**
         * Used by parseBundle when no bundle key is present; each call builds fresh lists, so
         * instances share no state.
         */
        static BundleConfig empty() {
            return new BundleConfig(false, false, new ArrayList<>(), new ArrayList<>());
        }
    }

    /**
     * name and mainScript are required by parseLaunchers; icon and description stay null when
     * absent, while both lists default to empty.
     */
    public static final class Launcher {
        private final String name;
        private final String mainScript;
        private final List<String> appArgs;
        private final String icon;
        private final String description;
        private final List<String> javaOptions;

        Launcher(String name, String mainScript, List<String> appArgs,
                 String icon, String description, List<String> javaOptions) {
            this.name = name;
            this.mainScript = mainScript;
            this.appArgs = appArgs;
            this.icon = icon;
            this.description = description;
            this.javaOptions = javaOptions;
        }

        public String getName() { return name; }
        public String getMainScript() { return mainScript; }
        public List<String> getAppArgs() { return Collections.unmodifiableList(appArgs); }
        public String getIcon() { return icon; }
        public String getDescription() { return description; }
        public List<String> getJavaOptions() { return Collections.unmodifiableList(javaOptions); }
    }

    /**
     * extension is required; description and mimeType default to the empty string instead of null,
     * unlike the optional strings of Launcher.
     */
    public static final class FileAssociation {
        private final String extension;
        private final String description;
        private final String mimeType;

        FileAssociation(String extension, String description, String mimeType) {
            this.extension = extension;
            this.description = description;
            this.mimeType = mimeType;
        }

        public String getExtension() { return extension; }
        public String getDescription() { return description; }
        public String getMimeType() { return mimeType; }
    }

    /**
     * enabled defaults to false even when a signing mapping is present, so an identity alone does
     * not turn signing on.
     */
    public static final class SigningConfig {
        private final boolean enabled;
        private final String identity;

        SigningConfig(boolean enabled, String identity) {
            this.enabled = enabled;
            this.identity = identity;
        }

        public boolean isEnabled() { return enabled; }
        public String getIdentity() { return identity; }

        /** Signing turned off, with an empty identity. */
        static SigningConfig disabled() {
            return new SigningConfig(false, "");
        }
    }

    // ── parsing ──────────────────────────────────────────────────────────

    /**
     * Parse the {@code installer:} block. Returns {@code null} when the
     * map argument itself is {@code null} (caller signals "no installer
     * block declared"). Throws {@link IllegalArgumentException} on any
     * shape / type / required-field problem.
     */
    public static InstallerConfig fromMap(Map<String, Object> map) {
        // Checked first, so an absent block skips every required-field check.
        if (map == null) return null;

        boolean enabled = optionalBool(map, "enabled", true);
        // Required fields are read in this order, so when several are missing the first one
        // reached, appName before vendor, is the one reported.
        String appName    = requireString(map, "appName");
        String version    = optionalString(map, "version", null);
        String vendor     = requireString(map, "vendor");
        String copyright  = requireString(map, "copyright");
        String description= requireString(map, "description");
        String mainScript = requireString(map, "mainScript");
        List<String> appArgs     = optionalStringList(map, "appArgs");
        List<String> javaOptions = optionalStringList(map, "javaOptions");

        // Each stanza is parsed fully, raising its own errors, before the check that at least one
        // stanza exists.
        PlatformConfig linux   = parsePlatform(map, "linux");
        PlatformConfig windows = parsePlatform(map, "windows");
        PlatformConfig macos   = parsePlatform(map, "macos");

        // Also reached when every platform key is present but mapped to null, because
        // parsePlatform treats a null value as absent.
        if (linux == null && windows == null && macos == null) {
            throw new IllegalArgumentException(
                "installer: at least one of 'linux', 'windows', 'macos' must be declared");
        }

        return new InstallerConfig(enabled, appName, version, vendor, copyright,
            description, mainScript, appArgs, javaOptions, linux, windows, macos);
    }

    private static PlatformConfig parsePlatform(Map<String, Object> root, String key) {
        // A key mapped to null is treated the same as a missing key and yields null.
        Object raw = root.get(key);
        if (raw == null) return null;
        if (!(raw instanceof Map)) {
            throw new IllegalArgumentException("installer." + key + ": must be a mapping");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) raw;

        // types is parsed first, so a stanza lacking it fails before any of its other keys are
        // examined; the remaining sections follow in constructor order.
        List<InstallerType> types = parseTypes(m, key);
        String icon     = optionalString(m, "icon", null);
        boolean shortcut = optionalBool(m, "shortcut", false);
        boolean console  = optionalBool(m, "console", false);
        List<FileAssociation> fas = parseFileAssociations(m, key);
        List<Launcher> launchers  = parseLaunchers(m, key);
        List<String> javaOptions  = optionalStringList(m, "javaOptions");
        BundleConfig bundle       = parseBundle(m, key);
        SigningConfig signing     = parseSigning(m, key);
        List<String> rawFlags     = optionalStringList(m, "raw");

        return new PlatformConfig(types, icon, shortcut, console, fas, launchers,
            javaOptions, bundle, signing, rawFlags);
    }

    private static List<InstallerType> parseTypes(Map<String, Object> m, String platformKey) {
        // A null value and an empty list fail with the same message, so every parsed stanza has at
        // least one type.
        Object raw = m.get("types");
        if (raw == null) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".types: at least one installer type is required");
        }
        if (!(raw instanceof List)) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".types: must be a list");
        }
        @SuppressWarnings("unchecked")
        List<Object> rawList = (List<Object>) raw;
        if (rawList.isEmpty()) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".types: at least one installer type is required");
        }

        List<InstallerType> out = new ArrayList<>(rawList.size());
        // The stanza key is turned back into its Platform, e.g. "macos" to MACOS; this works for
        // the three keys parsePlatform is called with.
        Platform expected = Platform.valueOf(platformKey.toUpperCase(Locale.ROOT));
        for (Object o : rawList) {
            // String.valueOf lets non-string entries reach the name match, and a null entry
            // becomes "null", which parse rejects. Example: under linux, [deb, app-image] is
            // accepted while [deb, msi] throws because MSI belongs to WINDOWS.
            InstallerType t = InstallerType.parse(String.valueOf(o));
            // Cross-platform check: a 'linux' entry can only carry
            // Linux installer types. app-image is allowed anywhere.
            if (t.platform() != null && t.platform() != expected) {
                throw new IllegalArgumentException("installer." + platformKey +
                    ".types: '" + t.yamlValue() + "' is for platform " +
                    t.platform() + ", not " + expected);
            }
            out.add(t);
        }
        return out;
    }

    private static List<FileAssociation> parseFileAssociations(Map<String, Object> m,
                                                              String platformKey) {
        Object raw = m.get("fileAssociations");
        // A missing key gives an empty, mutable list rather than null, so callers can iterate
        // without checks.
        if (raw == null) return new ArrayList<>();
        if (!(raw instanceof List)) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".fileAssociations: must be a list");
        }
        @SuppressWarnings("unchecked")
        List<Object> rawList = (List<Object>) raw;
        List<FileAssociation> out = new ArrayList<>(rawList.size());
        // i tracks the entry index for the error path, e.g. installer.linux.fileAssociations[2],
        // and advances only after an entry is accepted.
        int i = 0;
        for (Object o : rawList) {
            String path = "installer." + platformKey + ".fileAssociations[" + i + "]";
            if (!(o instanceof Map)) {
                throw new IllegalArgumentException(path + ": must be a mapping");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) o;
            // extension is required per entry; the two optional fields fall back to the empty
            // string.
            String ext  = requireString(entry, "extension");
            String desc = optionalString(entry, "description", "");
            String mime = optionalString(entry, "mimeType", "");
            out.add(new FileAssociation(ext, desc, mime));
            i++;
        }
        return out;
    }

    private static List<Launcher> parseLaunchers(Map<String, Object> m, String platformKey) {
        Object raw = m.get("launchers");
        // Absent launchers give an empty list; an entry that is not a mapping fails with its
        // indexed path.
        if (raw == null) return new ArrayList<>();
        if (!(raw instanceof List)) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".launchers: must be a list");
        }
        @SuppressWarnings("unchecked")
        List<Object> rawList = (List<Object>) raw;
        List<Launcher> out = new ArrayList<>(rawList.size());
        int i = 0;
        for (Object o : rawList) {
            String path = "installer." + platformKey + ".launchers[" + i + "]";
            if (!(o instanceof Map)) {
                throw new IllegalArgumentException(path + ": must be a mapping");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) o;
            // Each launcher needs its own name and mainScript; the top-level mainScript is not
            // used as a fallback here.
            String name = requireString(entry, "name");
            String mainScript = requireString(entry, "mainScript");
            List<String> appArgs = optionalStringList(entry, "appArgs");
            // icon and description default to null, not the empty string, so consumers must test
            // for null.
            String icon = optionalString(entry, "icon", null);
            String description = optionalString(entry, "description", null);
            List<String> javaOptions = optionalStringList(entry, "javaOptions");
            out.add(new Launcher(name, mainScript, appArgs, icon, description, javaOptions));
            i++;
        }
        return out;
    }

    private static BundleConfig parseBundle(Map<String, Object> m, String platformKey) {
        Object raw = m.get("bundle");
        // A missing bundle gives an all-default bundle, so getBundle is never null after parsing.
        if (raw == null) return BundleConfig.empty();
        if (!(raw instanceof Map)) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".bundle: must be a mapping");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> b = (Map<String, Object>) raw;
        // Arguments follow the constructor order fx, gtk4, extraJars, extraResources; each missing
        // key takes its default.
        return new BundleConfig(
            optionalBool(b, "fx", false),
            optionalBool(b, "gtk4", false),
            optionalStringList(b, "extraJars"),
            optionalStringList(b, "extraResources"));
    }

    private static SigningConfig parseSigning(Map<String, Object> m, String platformKey) {
        Object raw = m.get("signing");
        // A missing signing key gives a disabled config instead of null.
        if (raw == null) return SigningConfig.disabled();
        if (!(raw instanceof Map)) {
            throw new IllegalArgumentException("installer." + platformKey +
                ".signing: must be a mapping");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> s = (Map<String, Object>) raw;
        // enabled defaults to false even inside a present signing mapping, and identity defaults
        // to the empty string.
        boolean enabled = optionalBool(s, "enabled", false);
        String identity = optionalString(s, "identity", "");
        return new SigningConfig(enabled, identity);
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private static String requireString(Map<String, Object> m, String key) {
        // Only a missing or null value fails; an empty string passes, and non-string values are
        // converted, so a numeric appName such as 42 becomes "42". The message names the key
        // without its stanza path.
        Object v = m.get(key);
        if (v == null) {
            throw new IllegalArgumentException("installer field missing: '" + key + "'");
        }
        return String.valueOf(v);
    }

    private static String optionalString(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        // Same conversion as requireString, but a missing or null value returns def, which callers
        // pass as null or the empty string.
        return v == null ? def : String.valueOf(v);
    }

    private static boolean optionalBool(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        if (v == null) return def;
        // Real Booleans pass through; anything else is compared as trimmed lowercase text, so "
        // Yes " gives true and "OFF" gives false.
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        if (s.equals("true")  || s.equals("yes") || s.equals("on"))  return true;
        if (s.equals("false") || s.equals("no")  || s.equals("off")) return false;
        // Any other value, including numbers such as 1 or 0, is rejected rather than guessed.
        throw new IllegalArgumentException("field '" + key + "' must be a boolean; got '" + v + "'");
    }

    @SuppressWarnings("unchecked")
    private static List<String> optionalStringList(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Absent keys give a new empty list; a scalar value, even a single string, is rejected
        // because it is not a List.
        if (v == null) return new ArrayList<>();
        if (!(v instanceof List)) {
            throw new IllegalArgumentException("field '" + key + "' must be a list");
        }
        List<Object> raw = (List<Object>) v;
        List<String> out = new ArrayList<>(raw.size());
        // Elements are converted one by one: null becomes the empty string and 8 becomes "8",
        // keeping yaml order and any duplicates.
        for (Object o : raw) out.add(o == null ? "" : String.valueOf(o));
        return out;
    }


    // ── naming helpers ───────────────────────────────────────────────────

    /**
     * Replace every character other than letters, digits, dot, underscore
     * and dash with {@code -}.
     */
    static String installerAppName(String appName) {
        // Replaces character by character without collapsing: "My App 2.0" becomes "My-App-2.0",
        // two spaces give two dashes, and non-ASCII letters are replaced too.
        return appName.replaceAll("[^A-Za-z0-9._-]", "-");
    }

    /**
     * Lowercase slug: each run of characters other than {@code a-z} and
     * {@code 0-9} becomes a single {@code -}, with no leading or trailing
     * dash. Falls back to {@code "app"} when nothing is left.
     */
    static String installerSlug(String appName) {
        // Lowercasing first lets the ASCII range tests below keep uppercase input, e.g. "My App!"
        // ends as "my-app".
        String lower = appName.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length());
        boolean lastWasSep = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
                lastWasSep = false;
            } else {
                // A dash is added only for the first separator of a run and only once some
                // character has been kept, so leading separators vanish and "a  b" gives "a-b"; a
                // run at the end still leaves one dash.
                if (!lastWasSep && sb.length() > 0) sb.append('-');
                lastWasSep = true;
            }
        }
        // Removes that trailing dash; for "My App!" the builder holds "my-app-" at this point and
        // ends as "my-app".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Input with no ASCII letters or digits, such as "!!!", falls back to "app".
        if (sb.length() == 0) return "app";
        return sb.toString();
    }



    /**
     * Scaffold an {@code installer:} block from an app name.
     *
     * <p>Returns a mutable {@link LinkedHashMap} so callers can tweak
     * fields before passing back through {@link #fromMap}. The result
     * contains every field {@link #fromMap} requires and declares all
     * three platforms.</p>
     *
     * @param appName app name (also used to derive defaults
     *                for {@code mainScript} and {@code description})
     */
    public static LinkedHashMap<String, Object> scaffoldYaml(String appName) {
        // LinkedHashMap keeps insertion order, so the keys iterate in the order written here;
        // every value is a fresh mutable object, so edits to one scaffold do not affect another.
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("enabled", true);
        root.put("appName", appName);
        root.put("version", "1.0.0");
        root.put("vendor", "Your Name or Company");
        root.put("copyright", "Copyright 2026 Your Name or Company");
        root.put("description", "Description of " + appName + ".");
        // The slug keeps the script name file-safe, e.g. appName "My App" gives mainScript
        // "my-app.aus", while appName itself is stored unchanged.
        root.put("mainScript", installerSlug(appName) + ".aus");
        root.put("appArgs", new ArrayList<String>());
        // Baseline JVM flags for the packaged app; users can edit this list.
        java.util.List<String> baselineJvm = new java.util.ArrayList<>();
        baselineJvm.add("--enable-native-access=ALL-UNNAMED");
        baselineJvm.add("--add-opens=java.base/jdk.internal.module=ALL-UNNAMED");
        baselineJvm.add("--sun-misc-unsafe-memory-access=allow");
        root.put("javaOptions", baselineJvm);
        // All three stanzas are declared, so the result passes fromMap's at-least-one-platform
        // check.
        root.put("linux", scaffoldPlatform(InstallerConfig.Platform.LINUX));
        root.put("windows", scaffoldPlatform(InstallerConfig.Platform.WINDOWS));
        root.put("macos", scaffoldPlatform(InstallerConfig.Platform.MACOS));
        return root;
    }

    /**
     * Scaffold a per-platform stanza. The {@code types} default is one
     * installer format per platform (deb, msi, pkg); all other knobs are
     * left at defaults.
     *
     * <p>The {@code signing} block is scaffolded as
     * {@code enabled: false} on every platform. An empty {@code identity}
     * is added on macOS and Windows only.</p>
     */
    private static LinkedHashMap<String, Object> scaffoldPlatform(InstallerConfig.Platform p) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        List<String> types = new ArrayList<>();
        // Each default type belongs to the stanza's own platform, so parseTypes accepts it; every
        // Platform constant has a case, so types is never left empty.
        switch (p) {
            case LINUX:   types.add("deb"); break;
            case WINDOWS: types.add("msi"); break;
            case MACOS:   types.add("pkg"); break;
        }
        m.put("types", types);
        // Shortcuts default ON for Linux + Windows, OFF for macOS.
        m.put("shortcut", p != InstallerConfig.Platform.MACOS);

        // console is only scaffolded on Windows, where it defaults to true.
        if (p == InstallerConfig.Platform.WINDOWS) {
            // Leaving console out on Linux and macOS changes nothing once parsed, because
            // parsePlatform defaults it to false.
            m.put("console", true);
        }
        // Empty lists and an all-false bundle match what parsePlatform produces when these keys
        // are absent, so parsing them yields the same values as leaving them out.
        m.put("fileAssociations", new ArrayList<>());
        m.put("launchers", new ArrayList<>());
        m.put("javaOptions", new ArrayList<>());
        LinkedHashMap<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("fx", false);
        bundle.put("gtk4", false);
        bundle.put("extraJars", new ArrayList<>());
        bundle.put("extraResources", new ArrayList<>());
        m.put("bundle", bundle);
        LinkedHashMap<String, Object> signing = new LinkedHashMap<>();
        signing.put("enabled", false);
        // Omitting identity on Linux is equivalent after parsing, since parseSigning defaults a
        // missing identity to the empty string.
        if (p == InstallerConfig.Platform.MACOS || p == InstallerConfig.Platform.WINDOWS) {
            signing.put("identity", "");
        }
        m.put("signing", signing);
        return m;
    }

}
