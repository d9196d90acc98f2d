package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Removes a package that {@link Installer} put into an install root: deletes
 * {@code <root>/<name>/} and its entry in {@code <root>/aussom.lock}.
 */
public final class Uninstaller {

    private final Path root;

    public Uninstaller(Path root) {
        this.root = root;
    }

    /** The uninstaller of the system-globals tier ({@code -g}): root {@link SystemGlobals#getModulesDir()}. */
    public static Uninstaller forGlobal() {
        return new Uninstaller(SystemGlobals.getModulesDir());
    }

    /** Uninstall {@code name}; {@link PackageNotInstalledException} when the lockfile has no such entry. */
    public void uninstall(String name, Tui tui) throws IOException {
        Path lockPath = root.resolve(Lockfile.FILE_NAME);
        Lockfile lock = Lockfile.readOrEmpty(lockPath);
        Lockfile.Entry entry = lock.find(name);
        if (entry == null) {
            // This is checked before the path check, so only names that have a lockfile entry
            // reach it.
            throw new PackageNotInstalledException("package '" + name + "' is not installed in " + root);
        }
        // The normalized target must sit directly in root. "../x", "a/b" and "." are all refused
        // before anything is deleted.
        Path target = root.resolve(name).normalize();
        if (!target.getParent().equals(root.normalize())) {
            throw new IllegalArgumentException("not a package name: " + name);
        }
        tui.info("Removing " + target);
        tui.startStatus("Uninstalling");
        try {
            // Files go first and the lock entry second. If the delete fails, the entry stays, so
            // the uninstall can be retried.
            Installer.deleteTree(target);
            tui.tickStatus(80);
            lock.remove(name);
            lock.write(lockPath);
            tui.tickStatus(100);
        } finally {
            // Runs on failure too, so the status line is cleared before the exception propagates.
            tui.endStatus(null);
        }
        tui.success("Uninstalled " + name + " " + entry.getVersion());
    }

    /** The package to remove has no entry in the lockfile. */
    public static final class PackageNotInstalledException extends RuntimeException {
        public PackageNotInstalledException(String message) {
            super(message);
        }
    }
}
