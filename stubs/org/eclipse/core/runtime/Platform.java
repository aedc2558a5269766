// Stand-in for Eclipse's Platform (not its code): the real one needs a running OSGi framework.
package org.eclipse.core.runtime;

import java.util.Locale;

/**
 * The OS and architecture worked out from the JVM's os.name and os.arch, in Eclipse's own values.
 */
public final class Platform {
    public static String getOS() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "win32" : os.startsWith("mac") ? "macosx" : os.startsWith("linux") ? "linux" : os;
    }

    public static String getOSArch() {
        String arch = System.getProperty("os.arch");
        return switch (arch) {
            case "amd64", "x86_64" -> "x86_64";
            case "arm64", "aarch64" -> "aarch64";
            default -> arch;
        };
    }
}
