package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * A list. It prints as [a, b]. A copy copies its lists, maps and numbers too, so it shares nothing
 * that can change with its source.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPECoreType {

    /**
     * Indices start at 0, or at 1 under the base-1 option; a negative index counts from the end.
     */
    public ZPEType get(ZPENumber index) {
        return get(position(index));
    }

    /**
     * Assigns at an existing index, by the same rules as HYPR's index assignment: base 1 when that
     * option is set, and a negative index counts from the end (or, under the index-safety option,
     * stands for the first element).
     */
    public void setAt(ZPENumber index, ZPEType value) {
        int position = index.intValue();
        if (ZPEInstance.getOptionBase1Property()) {
            position--;
        }
        if (ZPEInstance.getIndexSafetyProperty() && position < 0) {
            position = 0;
        } else {
            while (position < 0 && !isEmpty()) {
                position = size() - Math.abs(position);
            }
        }
        set(position, value);
    }

    public void removeAt(ZPENumber index) {
        remove(position(index));
    }

    private int position(ZPENumber index) {
        int position = index.intValue();
        if (ZPEInstance.getOptionBase1Property()) {
            position--;
        }
        if (position < 0) {
            position += size();
        }
        if (position < 0 || position >= size()) {
            throw new ZPERuntimeException("List index " + index + " is out of range for a list of "
                    + size() + " elements.");
        }
        return position;
    }

    @Override
    public ZPEType copyOfMe() {
        ZPEList copy = new ZPEList();
        for (ZPEType item : this) {
            copy.add(item instanceof ZPECoreType ? ((ZPECoreType) item).copyOfMe() : item);
        }
        return copy;
    }

    @Override
    public byte getTypeCode() {
        return 'l';
    }
}
