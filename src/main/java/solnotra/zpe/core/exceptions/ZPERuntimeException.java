package solnotra.zpe.core.exceptions;

/**
 * An error while a program runs. A try/catch in the program can catch it.
 */
public class ZPERuntimeException extends RuntimeException {
    public ZPERuntimeException(String message) {
        super(message);
    }
}
