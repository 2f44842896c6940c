package solnotra.zpe.core.exceptions;

/**
 * Source text that cannot be parsed. The message names the line and the source offset.
 */
public class CompileException extends Exception {
    public CompileException(String message) {
        super(message);
    }
}
