package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * What a native call gave back: a value, or an object (its type and native handle).
 */
public record ZPEBinaryCallResult(ZPEType value, String objectType, long handle) {
    public static ZPEBinaryCallResult object(String objectType, long handle) {
        return new ZPEBinaryCallResult(null, objectType, handle);
    }

    public static ZPEBinaryCallResult value(ZPEType value) {
        return new ZPEBinaryCallResult(value, null, 0);
    }

    public boolean isObject() {
        return objectType != null;
    }
}
