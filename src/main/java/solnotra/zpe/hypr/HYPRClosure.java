/*
 * A callable value pairing a call target with a mutable map of captured variables, kept in step
 * with the maps of the variables' owners. invoke copies each owned variable's current value in,
 * runs the target inside the program and a mutable capture scope over that map, and finally copies
 * the values back out. Changes made on either side are therefore visible to the other on the next
 * call.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Map;

final class HYPRClosure implements ZPECallable {
    private final HYPRProgram program;
    private final HYPR.HYPRCallTarget target;
    private final Map<String, ZPEType> captureMap;
    /**
     * Maps a capture name to the owner's map that holds its current value; captureMap names that
     * are missing here are never synchronised with any owner.
     */
    private final Map<String, Map<String, ZPEType>> captureOwnerMaps;

    HYPRClosure(HYPRProgram program, HYPR.HYPRCallTarget target, Map<String, ZPEType> captureMap,
                Map<String, Map<String, ZPEType>> captureOwnerMaps) {
        this.program = program;
        this.target = target;
        this.captureMap = captureMap;
        this.captureOwnerMaps = captureOwnerMaps;
    }

    @Override
    public byte getTypeCode() {
        // Shares its type code with HYPRFunctionReference.
        return YASSByteCodes.TYPE_FUNCTION;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        // Refresh captures from their owners first, then write them back whether the
        // invocation returns or throws.
        for (Map.Entry<String, Map<String, ZPEType>> entry : captureOwnerMaps.entrySet()) {
            captureMap.put(entry.getKey(), entry.getValue().get(entry.getKey()));
        }
        try {
            return HYPRExecutionSupport.withProgram(program,
                    () -> HYPRExecutionSupport.withMutableCaptureScope(captureMap,
                            () -> target.invoke(environment, arguments)));
        } finally {
            for (Map.Entry<String, Map<String, ZPEType>> entry : captureOwnerMaps.entrySet()) {
                entry.getValue().put(entry.getKey(), captureMap.get(entry.getKey()));
            }
        }
    }
}
