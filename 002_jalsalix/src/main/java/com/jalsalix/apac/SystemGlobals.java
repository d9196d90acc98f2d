package com.jalsalix.apac;

import com.jalsalix.aussom.stdlib.AussomOs;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The system-globals tier of {@code apac -g}: the modules folder the interpreter loads global
 * modules from, as {@link AussomOs#getSystemGlobalsPath()} defines it, so that global installs land
 * where the interpreter looks.
 */
public final class SystemGlobals {

    private SystemGlobals() {}

    /** The system-globals modules folder (it may not exist). */
    public static Path getModulesDir() {
        // Resolved again on every call; nothing is cached.
        return Path.of(AussomOs.getSystemGlobalsPath());
    }

    /** Whether the current user may write into the modules folder. */
    public static boolean isWritable() {
        // Files.isWritable is also false when the folder does not exist.
        return Files.isWritable(getModulesDir());
    }
}
