/*
 * Stores a fixed-length row of values in which each slot accepts only values that pass the type
 * check for that slot's own code. Slots start as null and are filled one at a time through
 * setValue, which checks the index range and then the type before storing, while getIndex reads a
 * slot with no check beyond Java's own array bounds.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A fixed number of slots, each with its own type code. It prints as (a, b).
 */
public final class ZPETuple implements ZPEType {
    private final byte[] types;
    private final ZPEType[] values;

    public ZPETuple(byte[] types) {
        // Cloning keeps later changes to the caller's array from changing the slot types.
        this.types = types.clone();
        this.values = new ZPEType[types.length];
    }

    public ZPEType getIndex(ZPENumber index) {
        return values[index.intValue()];
    }

    public void setValue(ZPEType value, ZPENumber index) {
        setValue(value, index.intValue());
    }

    public void setValue(ZPEType value, int index) {
        if (index < 0 || index >= values.length) {
            throw new ZPERuntimeException("Tuple index " + index + " is out of range for a tuple of "
                    + values.length + " values.");
        }
        if (!ZPEHelperFunctions.checkType(value, types[index])) {
            throw new ZPERuntimeException("Tuple value " + index + " must be of type "
                    + new YASSByteCodes().symbolToString(types[index]) + ".");
        }
        values[index] = value;
    }

    @Override
    public byte getTypeCode() {
        return 't';
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(");
        for (int index = 0; index < values.length; index++) {
            text.append(index == 0 ? "" : ", ").append(values[index]);
        }
        return text.append(')').toString();
    }
}
