package solnotra.zpe.core;

import solnotra.zpe.core.types.ZPEString;

/**
 * The value that a catch receives. Its message is its "message" property and its text.
 */
public class ExceptionObject extends ZPEObject {
    private final String message;

    public ExceptionObject(ZPERuntimeEnvironment runtime, String type, String message) {
        super(type == null ? "Exception" : type);
        this.message = message;
        setRuntime(runtime);
        setProperty("message", new ZPEString(message), (byte) 2, (byte) 's');
    }

    @Override
    public String toString() {
        return message;
    }
}
