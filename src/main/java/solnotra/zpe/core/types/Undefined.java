package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The single value of a variable that holds nothing (type code -3).
 */
public final class Undefined implements ZPEType {
    private static final Undefined INSTANCE = new Undefined();

    private Undefined() {
    }

    public static Undefined getInstance() {
        return INSTANCE;
    }

    @Override
    public byte getTypeCode() {
        return -3;
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
