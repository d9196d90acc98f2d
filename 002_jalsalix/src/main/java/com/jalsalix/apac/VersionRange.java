package com.jalsalix.apac;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A range of package versions, as written after the {@code @} of {@code apac -i name@range} and
 * as the values of a {@code package.yaml} {@code dependencies} map.
 *
 * <p>Versions are {@code MAJOR.MINOR.PATCH} with an optional {@code -prerelease} suffix, which
 * sorts before the plain version. Range forms:</p>
 * <ul>
 *   <li>{@code *} (or {@code x}) any version;</li>
 *   <li>{@code 1.2.3} or {@code =1.2.3} exactly that version; a partial {@code 1.2} means
 *       {@code >=1.2.0 <1.3.0} and {@code 1} means {@code >=1.0.0 <2.0.0};</li>
 *   <li>{@code ^1.2.3} compatible: {@code >=1.2.3 <2.0.0} (below 1.0.0 the first non-zero part
 *       is kept: {@code ^0.2.3} is {@code >=0.2.3 <0.3.0});</li>
 *   <li>{@code ~1.2.3} patch-level: {@code >=1.2.3 <1.3.0} ({@code ~1} is {@code >=1.0.0 <2.0.0});</li>
 *   <li>{@code >1.2}, {@code >=1.2}, {@code <2}, {@code <=2.1.0} comparisons, missing parts
 *       being 0; several separated by spaces must all hold ({@code >=1.2 <2}).</li>
 * </ul>
 */
public final class VersionRange {

    /**
     * All three numeric parts are required, so "1.2" is not a version; leading zeros are accepted.
     */
    private static final Pattern VERSION =
            Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?");
    private static final Pattern PARTIAL =
            Pattern.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:-([0-9A-Za-z.-]+))?)?)?");
    /**
     * Group 2 is ".*", so this always matches. ">=" and "<=" come before ">" and "<" so that ">=1"
     * is not split into ">" and "=1".
     */
    private static final Pattern TERM = Pattern.compile("(\\^|~|>=|<=|>|<|=)?(.*)");

    private final String text;
    /** Every bound must hold; an empty list is {@code *}. */
    private final List<Bound> bounds;

    private VersionRange(String text, List<Bound> bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    /**
     * Parse range text. Throws {@link IllegalArgumentException} on empty or malformed text.
     */
    public static VersionRange parse(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("empty version range");
        }
        List<Bound> bounds = new ArrayList<>();
        if (t.equals("*") || t.equalsIgnoreCase("x")) {
            // No bounds, so matches accepts every version.
            return new VersionRange(t, bounds);
        }
        // Terms are split on whitespace and every bound they add must hold.
        for (String term : t.split("\\s+")) {
            Matcher m = TERM.matcher(term);
            m.matches();
            String op = m.group(1) == null ? "" : m.group(1);
            Matcher v = PARTIAL.matcher(m.group(2));
            if (!v.matches()) {
                throw new IllegalArgumentException("malformed version range '" + text + "'");
            }
            // A part too large for an int throws NumberFormatException, which is an
            // IllegalArgumentException.
            int major = Integer.parseInt(v.group(1));
            boolean hasMinor = v.group(2) != null;
            boolean hasPatch = v.group(3) != null;
            int minor = hasMinor ? Integer.parseInt(v.group(2)) : 0;
            int patch = hasPatch ? Integer.parseInt(v.group(3)) : 0;
            long[] low = {major, minor, patch};
            String pre = v.group(4);
            switch (op) {
                case "^":
                    bounds.add(new Bound(">=", low, pre));
                    // ^1.2.3 gives <2.0.0 and ^0 gives <1.0.0. ^0.2 and ^0.2.3 give <0.3.0, ^0.0
                    // gives <0.1.0, and ^0.0.3 gives <0.0.4.
                    if (major > 0 || !hasMinor) bounds.add(new Bound("<", new long[]{major + 1, 0, 0}, null));
                    else if (minor > 0 || !hasPatch) bounds.add(new Bound("<", new long[]{0, minor + 1, 0}, null));
                    else bounds.add(new Bound("<", new long[]{0, 0, patch + 1}, null));
                    break;
                case "~":
                    bounds.add(new Bound(">=", low, pre));
                    // ~1.2 and ~1.2.3 give <1.3.0; ~1 gives <2.0.0.
                    bounds.add(new Bound("<", hasMinor
                            ? new long[]{major, minor + 1, 0} : new long[]{major + 1, 0, 0}, null));
                    break;
                case "":
                case "=":
                    // PARTIAL only allows a pre-release after a patch, so the partial forms below
                    // never have one.
                    if (hasPatch) {
                        bounds.add(new Bound("=", low, pre));
                    } else {
                        bounds.add(new Bound(">=", low, null));
                        bounds.add(new Bound("<", hasMinor
                                ? new long[]{major, minor + 1, 0} : new long[]{major + 1, 0, 0}, null));
                    }
                    break;
                default:
                    // Bare comparisons fill missing parts with 0: ">1.2" is ">1.2.0", so 1.2.1
                    // matches and 1.2.0 does not.
                    bounds.add(new Bound(op, low, pre));
                    break;
            }
        }
        // The trimmed text is kept for toString and error messages.
        return new VersionRange(t, bounds);
    }

    /**
     * Whether {@code version} ({@code MAJOR.MINOR.PATCH[-pre]}) lies in this range. Throws
     * {@link IllegalArgumentException} when it is not a version.
     */
    public boolean matches(String version) {
        Matcher m = matchVersion(version);
        // Numbers beyond long range throw NumberFormatException.
        long[] v = {Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3))};
        String pre = m.group(4);
        for (Bound b : bounds) {
            int c = compare(v, pre, b.version, b.pre);
            boolean ok;
            switch (b.op) {
                case ">=": ok = c >= 0; break;
                case ">":  ok = c > 0; break;
                case "<=": ok = c <= 0; break;
                case "<":  ok = c < 0; break;
                // Reached only by "=", the one other op parse produces.
                default:   ok = c == 0; break;
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Orders two versions; negative when {@code a} is older than {@code b}. Throws
     * {@link IllegalArgumentException} when either is not a version.
     */
    public static int compare(String a, String b) {
        Matcher ma = matchVersion(a);
        Matcher mb = matchVersion(b);
        return compare(
                new long[]{Long.parseLong(ma.group(1)), Long.parseLong(ma.group(2)), Long.parseLong(ma.group(3))},
                ma.group(4),
                new long[]{Long.parseLong(mb.group(1)), Long.parseLong(mb.group(2)), Long.parseLong(mb.group(3))},
                mb.group(4));
    }

    /** Whether {@code s} is a full version, {@code MAJOR.MINOR.PATCH[-pre]}. */
    static boolean isVersion(String s) {
        return s != null && VERSION.matcher(s).matches();
    }

    private static Matcher matchVersion(String s) {
        Matcher m = VERSION.matcher(s == null ? "" : s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("malformed version '" + s + "'");
        }
        return m;
    }

    private static int compare(long[] a, String preA, long[] b, String preB) {
        for (int i = 0; i < 3; i++) {
            int c = Long.compare(a[i], b[i]);
            if (c != 0) return c;
        }
        // A pre-release sorts before the plain version of the same numbers.
        if (preA == null || preB == null) {
            // For example, 1.0.0-alpha sorts before 1.0.0.
            return preA == null ? (preB == null ? 0 : 1) : -1;
        }
        String[] pa = preA.split("\\.");
        String[] pb = preB.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            boolean na = pa[i].matches("\\d+");
            boolean nb = pb[i].matches("\\d+");
            int c;
            // Numeric identifiers compare as BigInteger, so any length works. A numeric identifier
            // sorts before an alphanumeric one, and alphanumeric ones compare by String.compareTo.
            if (na && nb) c = new java.math.BigInteger(pa[i]).compareTo(new java.math.BigInteger(pb[i]));
            else if (na || nb) c = na ? -1 : 1;
            else c = pa[i].compareTo(pb[i]);
            if (c != 0) return c;
        }
        // When all shared identifiers are equal, the shorter list sorts first: alpha before
        // alpha.1.
        return Integer.compare(pa.length, pb.length);
    }

    @Override
    public String toString() {
        return text;
    }

    private static final class Bound {
        final String op;
        final long[] version;
        final String pre;

        Bound(String op, long[] version, String pre) {
            this.op = op;
            this.version = version;
            this.pre = pre;
        }
    }
}
