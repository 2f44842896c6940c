package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * An object of a plugin as a value crossing the boundary: its type and native handle.
 */
public record ZPEBinaryObjectReference(String objectType, long handle) implements ZPEType {
    @Override
    public byte getTypeCode() {
        return '}';
    }
}
