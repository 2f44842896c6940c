/*
 * Stores entries in a backing Map that the constructor receives, by default a LinkedHashMap, so
 * iteration follows insertion order. A read of a missing key yields Undefined, and iteration
 * yields keys. copyOfMe starts from emptyCopy, so a subclass keeps its own ordering in the copy.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map that keeps its keys in insertion order. Iterating a map gives its keys. It prints as
 * [k => v, ...].
 */
public class ZPEMap implements ZPECoreType, Iterable<ZPEType> {
    /**
     * This field is protected so a subclass can supply a different backing map, as ZPEOrderedMap
     * supplies a sorted one.
     */
    protected final Map<ZPEType, ZPEType> entries;

    public ZPEMap() {
        this(new LinkedHashMap<>());
    }

    protected ZPEMap(Map<ZPEType, ZPEType> entries) {
        this.entries = entries;
    }

    public ZPEType put(ZPEType key, ZPEType value) {
        return entries.put(key, value);
    }

    /**
     * A missing key reads as undefined.
     */
    public ZPEType get(ZPEType key) {
        // containsKey is checked first, so a key stored with a null value reads as null rather
        // than undefined.
        return entries.containsKey(key) ? entries.get(key) : Undefined.getInstance();
    }

    public boolean containsKey(ZPEType key) {
        return entries.containsKey(key);
    }

    public ZPEType remove(ZPEType key) {
        return entries.remove(key);
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Set<ZPEType> keySet() {
        return entries.keySet();
    }

    public Set<Map.Entry<ZPEType, ZPEType>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return entries.keySet().iterator();
    }

    protected ZPEMap emptyCopy() {
        return new ZPEMap();
    }

    @Override
    public ZPEType copyOfMe() {
        // Using emptyCopy instead of new ZPEMap keeps the subclass's backing map in the copy.
        ZPEMap copy = emptyCopy();
        for (Map.Entry<ZPEType, ZPEType> entry : entries.entrySet()) {
            ZPEType value = entry.getValue();
            // Keys are shared. Values that are core types (lists, maps, numbers) are copied, and
            // all other values are shared.
            copy.put(entry.getKey(), value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value);
        }
        return copy;
    }

    @Override
    public byte getTypeCode() {
        return 'm';
    }

    @Override
    public boolean equals(Object other) {
        // Map.equals ignores order, so two maps with the same entries are equal whatever their
        // order or subclass.
        return other instanceof ZPEMap && Objects.equals(entries, ((ZPEMap) other).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (Map.Entry<ZPEType, ZPEType> entry : entries.entrySet()) {
            // A length above 1 means an entry has already been written after the opening bracket.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append(" => ").append(entry.getValue());
        }
        return text.append(']').toString();
    }
}
