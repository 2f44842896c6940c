package solnotra.zpe.core.interfaces;

/**
 * An error raised by the runtime's own services, such as printing.
 */
public class ZPEException extends Exception {
    public ZPEException(String message) {
        super(message);
    }
}
