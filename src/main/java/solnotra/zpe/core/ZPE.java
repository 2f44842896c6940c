package solnotra.zpe.core;

import solnotra.zpe.core.types.Undefined;

/**
 * The runtime's shared values.
 */
public final class ZPE {
    public static final Undefined UNDEFINED = Undefined.getInstance();

    /**
     * Part of the HYPR plan cache key: raise it when a change makes earlier cached plans wrong.
     */
    private static final String BUILD_VERSION = "1";

    private ZPE() {
    }

    public static String getBuildVersion() {
        return BUILD_VERSION;
    }
}
