/*
 * A ZPEMap backed by a TreeMap sorted with compareKeys. Its emptyCopy override keeps copies sorted
 * the same way.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.TreeMap;

/**
 * A map that keeps its keys sorted: numbers by value, before any other key, which sorts by its
 * text.
 */
public class ZPEOrderedMap extends ZPEMap {
    public ZPEOrderedMap() {
        super(new TreeMap<>(ZPEOrderedMap::compareKeys));
    }

    private static int compareKeys(ZPEType left, ZPEType right) {
        boolean leftNumber = left instanceof ZPENumber;
        boolean rightNumber = right instanceof ZPENumber;
        if (leftNumber && rightNumber) {
            int order = Double.compare(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue());
            // Equal numeric values are told apart by kind, integral before floating, so 1 and 1.0
            // stay separate keys. For example, keys 2, 1.0, "a" and 1 sort as 1, 1.0, 2, a.
            return order != 0 ? order : Boolean.compare(((ZPENumber) left).currentValue() instanceof Double,
                    ((ZPENumber) right).currentValue() instanceof Double);
        }
        if (leftNumber != rightNumber) {
            // Any number sorts before any non-number.
            return leftNumber ? -1 : 1;
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    @Override
    protected ZPEMap emptyCopy() {
        return new ZPEOrderedMap();
    }
}
