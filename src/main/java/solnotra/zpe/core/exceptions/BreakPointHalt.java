package solnotra.zpe.core.exceptions;

/**
 * Stops the running program at a breakpoint.
 */
public class BreakPointHalt extends Exception {
    public BreakPointHalt(String message) {
        super(message);
    }
}
