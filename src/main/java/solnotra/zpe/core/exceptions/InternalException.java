package solnotra.zpe.core.exceptions;

/**
 * A fault inside the runtime rather than in the program it runs.
 */
public class InternalException extends Exception {
    public InternalException(String message) {
        super(message);
    }
}
