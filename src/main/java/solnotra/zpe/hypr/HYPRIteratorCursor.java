/*
 * A cursor for for-each loops: the constructor reduces the source to either a list or a string,
 * and hasNext and next move one index forward over it.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

/** Mutable cursor over a list, the keys of a map, the characters of a string, or a query's results. */
final class HYPRIteratorCursor implements ZPEType {
    private final ZPEType values;
    private int index;

    /**
     * A map is iterated through a ZPEList of its keys built at construction, and a query through
     * asList; a source of any other type throws ZPERuntimeException.
     */
    HYPRIteratorCursor(ZPEType source) {
        if (source instanceof ZPEMap) {
            ZPEList keys = new ZPEList();
            keys.addAll(((ZPEMap) source).keySet());
            values = keys;
        } else if (source instanceof ZPEExpressionQuery) {
            values = ((ZPEExpressionQuery) source).asList();
        } else if (source instanceof ZPEList || source instanceof ZPEString) {
            values = source;
        } else {
            throw new ZPERuntimeException("HYPR for-each requires a list, map, string, or query.");
        }
    }

    @Override
    public byte getTypeCode() {
        return YASSByteCodes.TYPE_MIXED;
    }

    boolean hasNext() {
        // A string's length is read through toString on each check; for the string ab, next yields
        // a then b, and hasNext is false at index 2.
        return values instanceof ZPEList
                ? index < ((ZPEList) values).size()
                : index < values.toString().length();
    }

    ZPEType next() {
        if (!hasNext()) {
            throw new ZPERuntimeException("HYPR iterator is exhausted.");
        }
        if (values instanceof ZPEList) {
            return ((ZPEList) values).get(index++);
        }
        // Each character is returned as a new one-character ZPEString.
        return new ZPEString(String.valueOf(values.toString().charAt(index++)));
    }
}
