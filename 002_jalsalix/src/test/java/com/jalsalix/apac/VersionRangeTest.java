/*
 * Checks VersionRange parsing and matching by joining, in list order, the versions of a fixed list
 * (one of them a prerelease) that each range accepts. Malformed or blank ranges must throw
 * IllegalArgumentException with an exact message.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VersionRangeTest {

    /**
     * Kept in ascending order, so each expected string reads in version order.
     */
    private static final List<String> VERSIONS =
            List.of("0.2.0", "0.2.5", "0.3.0", "1.0.0-beta.2", "1.0.0", "1.2.0", "1.2.9", "1.3.0", "2.0.0");

    private static String matching(String range) {
        VersionRange r = VersionRange.parse(range);
        return VERSIONS.stream().filter(r::matches).collect(Collectors.joining(" "));
    }

    @Test
    void rangeForms() {
        assertEquals(String.join(" ", VERSIONS), matching("*"));
        assertEquals("1.2.0", matching("1.2.0"));
        assertEquals("1.2.0 1.2.9", matching("1.2"));
        assertEquals("1.2.0 1.2.9 1.3.0", matching("^1.2"));
        // On a 0.x major, ^0.2 stays within 0.2.x and excludes 0.3.0.
        assertEquals("0.2.0 0.2.5", matching("^0.2"));
        assertEquals("1.2.0 1.2.9", matching("~1.2.0"));
        // Space-separated comparators must all hold: 1.0.0-beta.2 is above beta.1, and the strict
        // upper bound drops 1.2.9.
        assertEquals("1.0.0-beta.2 1.0.0 1.2.0", matching(">=1.0.0-beta.1 <1.2.9"));
        // <1 keeps everything below 1.0.0, including the 1.0.0 prerelease.
        assertEquals("0.2.0 0.2.5 0.3.0 1.0.0-beta.2", matching("<1"));
    }

    @Test
    void malformedRangeIsRefused() {
        assertEquals("malformed version range '^1.x'",
                assertThrows(IllegalArgumentException.class, () -> VersionRange.parse("^1.x")).getMessage());
        assertEquals("empty version range",
                assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(" ")).getMessage());
    }
}
