/*
 * A true/false value with type code 'b', compared and hashed by its flag.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public final class ZPEBoolean implements ZPEType {
    /**
     * These are the shared instances that TRUE(), FALSE() and invert return.
     */
    private static final ZPEBoolean TRUE = new ZPEBoolean(true);
    private static final ZPEBoolean FALSE = new ZPEBoolean(false);

    private final boolean value;

    /**
     * The constructor is public, so other instances can exist. equals compares only the flag, so
     * those instances still match the shared ones.
     */
    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    public static ZPEBoolean TRUE() {
        return TRUE;
    }

    public static ZPEBoolean FALSE() {
        return FALSE;
    }

    public boolean getValue() {
        return value;
    }

    public boolean toBoolean() {
        return value;
    }

    /**
     * Returns one of the shared instances, never a new object.
     */
    public ZPEBoolean invert() {
        return value ? FALSE : TRUE;
    }

    @Override
    public byte getTypeCode() {
        return 'b';
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEBoolean && ((ZPEBoolean) other).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
