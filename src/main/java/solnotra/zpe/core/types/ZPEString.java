/*
 * An immutable text value with type code 's', compared and hashed by its content and printed as
 * the bare text.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public final class ZPEString implements ZPEType {
    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    public static ZPEString newStr(String value) {
        return new ZPEString(value);
    }

    /**
     * A negative index counts from the end.
     */
    public String charAt(ZPENumber index) {
        int position = index.intValue();
        // A negative index counts from the end: for "abc", -1 becomes 2 and gives "c", while -4
        // becomes -1 and fails.
        if (position < 0) {
            position += value.length();
        }
        if (position < 0 || position >= value.length()) {
            // This throws a Java IndexOutOfBoundsException, not the ZPERuntimeException that list
            // indexing throws.
            throw new IndexOutOfBoundsException("String index " + index + " is out of range.");
        }
        return String.valueOf(value.charAt(position));
    }

    @Override
    public byte getTypeCode() {
        return 's';
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEString && ((ZPEString) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
