package solnotra.zpe.core;

import java.io.File;
import java.nio.file.Path;

/**
 * Settings of this installation, read from Java system properties.
 */
public final class ZPEInstance {
    private ZPEInstance() {
    }

    /**
     * zpe.cache.directory, else .zpe/cache under the user's home folder.
     */
    public static String getCacheDirectory() {
        return System.getProperty("zpe.cache.directory",
                Path.of(System.getProperty("user.home"), ".zpe", "cache").toString());
    }

    /**
     * zpe.install.path, else the folder that holds the running jar (or the classes folder).
     */
    public static String getInstallPath() {
        String configured = System.getProperty("zpe.install.path");
        if (configured != null) {
            return configured;
        }
        try {
            File location = new File(ZPEInstance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
        } catch (Exception unknown) {
            return System.getProperty("user.dir", ".");
        }
    }

    /**
     * zpe.option.base1: list indices start at 1. False by default.
     */
    public static boolean getOptionBase1Property() {
        return Boolean.getBoolean("zpe.option.base1");
    }

    /**
     * zpe.index.safety: a negative index assigns to the first element. False by default.
     */
    public static boolean getIndexSafetyProperty() {
        return Boolean.getBoolean("zpe.index.safety");
    }
}
