package solnotra.zpe.core.exceptions;

/**
 * Ends the running program, for example after a failed assertion. A try/catch in the program does
 * not catch it.
 */
public class ExitHalt extends Exception {
    public ExitHalt(String message) {
        super(message);
    }
}
