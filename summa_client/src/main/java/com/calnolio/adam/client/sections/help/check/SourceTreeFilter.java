/*
 * Provides the named file filters, listed by display name, that decide which files of a downloaded
 * source tree are scanned. Each entry builds a FileFilter for a given root directory. The first
 * entry accepts directories that are not at or below a directory with an ignored name, and files
 * ending in .java, .lnprg or .lnapp. The second entry rejects directories whose path contains .svn
 * or .git, and accepts only .java files whose path contains one of two backslash-separated package
 * paths.
 */
package com.calnolio.adam.client.sections.help.check;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class SourceTreeFilter {

    private final String displayName;

    /**
     * The constructor is private, so the only subclasses are the anonymous ones declared in this
     * class.
     */
    private SourceTreeFilter(String displayName) {
        this.displayName = displayName;
    }

    abstract FileFilter createFilter(File rootDirectory);

    @Override
    public String toString() {
        return displayName;
    }


    /**
     * Compared against single path element names exactly; only the first filter uses this set.
     */
    private static final Set<String> ignoredDirectoryNames =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    ".svn",
                    ".git",
                    "build",
                    "out",
                    "integrationtest",
                    "qftest",
                    "unittest"
            )));

    /**
     * The array order is the order offered in the dialog's filter list.
     */
    static SourceTreeFilter[] filters = new SourceTreeFilter[] {
            new SourceTreeFilter("CalnoLio.Financial Intelligence Suite") {
                @Override
                FileFilter createFilter(File rootDirectory) {
                    return f -> {
                        if (f.isDirectory()) {
                            // Ancestors are checked up to the root, so a directory below "build"
                            // is rejected even when its own name is not ignored.
                            return !isUnderIgnoredDirectory(f, ignoredDirectoryNames, rootDirectory);
                        } else {
                            String path = f.getPath();
                            return path.endsWith(".java") || path.endsWith(".lnprg") || path.endsWith(".lnapp");
                        }
                    };
                }
            },
            new SourceTreeFilter("CalnoLio.Taxonomy Editor") {
                @Override
                FileFilter createFilter(File rootDirectory) {
                    return f -> {
                        String path = f.getPath();
                        if (f.isDirectory()) {
                            // This is a substring test on the whole path, so a directory named
                            // ".github" is rejected as well.
                            if (path.contains(".svn") || path.contains(".git")) {
                                return false;
                            } else {
                                return true;
                            }
                        } else if (path.endsWith(".java")) {
                            // The separators here are backslashes, so only paths written with
                            // backslashes can match.
                            return path.contains("\\com\\lucanet\\lisa")
                                    || path.contains("\\com\\lucanet\\xbrl");
                        } else {
                            return false;
                        }
                    };
                }
            }
    };

    /**
     * Walks from the file up through its parents, stopping at the root, which is itself never
     * checked. For example, root/a/build/x finds "build" and returns true. A file outside the root
     * has all of its ancestors checked until null is reached.
     */
    private static boolean isUnderIgnoredDirectory(File someFile, Set<String> ignoredDirectoryNames, File rootDirectory) {
        File current = someFile;
        while (current != null && !current.equals(rootDirectory)) {
            if (ignoredDirectoryNames.contains(current.getName())) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }
}
