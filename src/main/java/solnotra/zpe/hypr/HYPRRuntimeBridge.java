/*
 * Stores AST fragments under increasing integer ids, so HYPR code can later pass an id to
 * runBlock. runBlock runs the fragment in the given environment through executeHYPRBlock and
 * returns UNDEFINED on success. An unknown id or null environment raises ZPERuntimeException, as
 * does an InternalException during the run, keeping only its message. ExitHalt and BreakPointHalt
 * propagate unchanged.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JVM-local registry for AST fragments that {@link HYPR} code runs through the
 * standard runtime.
 *
 * <p>Fragments are referenced only through a process-local identifier.</p>
 */
public final class HYPRRuntimeBridge {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final ConcurrentHashMap<Integer, IAST> FRAGMENTS = new ConcurrentHashMap<>();

    private HYPRRuntimeBridge() {
    }

    static int register(IAST fragment) {
        int id = NEXT_ID.incrementAndGet();
        FRAGMENTS.put(id, fragment);
        return id;
    }

    public static ZPEType runBlock(ZPERuntimeEnvironment environment, int fragmentId)
            throws ExitHalt, BreakPointHalt {
        IAST fragment = FRAGMENTS.get(fragmentId);
        if (fragment == null || environment == null) {
            throw new ZPERuntimeException("HYPR runtime bridge fragment is unavailable.");
        }
        try {
            environment.executeHYPRBlock(fragment);
        } catch (InternalException error) {
            throw new ZPERuntimeException(error.getMessage());
        }
        return ZPE.UNDEFINED;
    }
}
