/*
 * Evaluates the standard runtime's arithmetic, negation, equality and comparison operators and its
 * container indexing on ZPEType values. Each method checks operand kinds with instanceof and
 * either builds a fresh result or throws a ZPERuntimeException. The exception's text comes from
 * getTypeString and symbolToString, so it reads like "Cannot apply + to string and number."
 * Arithmetic and comparison accept only numbers, while indexing dispatches by container kind to
 * the list, map, tuple and string methods. The class keeps no state.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;

import java.util.Objects;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The standard runtime's operators and indexing, by the value rules of shared/language.md:
 * + - * of two integral numbers stay integral, / % ^ div give floating numbers, == compares
 * numbers by value and === needs the same class, and a missing map key reads as undefined.
 */
final class ZPEOperators {
    private ZPEOperators() {
    }

    /**
     * + - * / % ^ and div (node numbers 55 57 56 58 59 60 -27) of two numbers.
     */
    static ZPEType arithmetic(byte operator, ZPEType left, ZPEType right) {
        // Strings are refused too; with a string on the left and 2 on the right the message reads
        // "Cannot apply + to string and number."
        if (!(left instanceof ZPENumber && right instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot apply " + new YASSByteCodes().symbolToString(operator) + " to "
                    + ZPEHelperFunctions.getTypeString(left) + " and " + ZPEHelperFunctions.getTypeString(right) + ".");
        }
        Number first = ((ZPENumber) left).currentValue();
        Number second = ((ZPENumber) right).currentValue();
        // The result is integral only when both stored values are Long: 7 + 2 gives Long 9, while
        // 7 + 2.0 gives 9.0; Long results wrap on overflow as in Java.
        boolean integral = first instanceof Long && second instanceof Long;
        switch (operator) {
            case ADD:
                return integral ? new ZPENumber(first.longValue() + second.longValue())
                        : new ZPENumber(first.doubleValue() + second.doubleValue());
            case SUBTRACT:
                return integral ? new ZPENumber(first.longValue() - second.longValue())
                        : new ZPENumber(first.doubleValue() - second.doubleValue());
            case MULTIPLY:
                return integral ? new ZPENumber(first.longValue() * second.longValue())
                        : new ZPENumber(first.doubleValue() * second.doubleValue());
            // Power is always floating, so 2 ^ 3 gives 8.0.
            case POWER:
                return new ZPENumber(Math.pow(first.doubleValue(), second.doubleValue()));
            default:
                // Comparing the double value rejects 0, 0.0 and -0.0 alike, so dividing by zero
                // raises an error instead of giving Infinity or NaN.
                if (second.doubleValue() == 0.0d) {
                    throw new ZPERuntimeException("Cannot apply " + new YASSByteCodes().symbolToString(operator)
                            + " with a divisor of zero.");
                }
                // Always floating: 7 / 2 gives 3.5 even for two integral numbers.
                if (operator == DIVIDE) {
                    return new ZPENumber(first.doubleValue() / second.doubleValue());
                }
                if (operator == MODULO) {
                    // Java's % keeps the dividend's sign, so -7 % 2 gives -1.0.
                    return new ZPENumber(first.doubleValue() % second.doubleValue());
                }
                // The div operator floors the quotient: 7 div 2 gives 3.0 and -7 div 2 gives -4.0,
                // still a floating number.
                return new ZPENumber(Math.floor(first.doubleValue() / second.doubleValue()));
        }
    }

    static ZPEType negate(ZPEType value) {
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot negate " + ZPEHelperFunctions.getTypeString(value) + ".");
        }
        Number number = ((ZPENumber) value).currentValue();
        // An integral number stays integral: negating 5 gives Long -5, and negating 2.5 gives
        // -2.5.
        return number instanceof Long ? new ZPENumber(-number.longValue()) : new ZPENumber(-number.doubleValue());
    }

    static boolean equal(ZPEType left, ZPEType right) {
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            // Numbers compare by double value, so 1 == 1.0 is true; Double.compare also makes NaN
            // equal NaN and 0.0 unequal to -0.0.
            return Double.compare(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue()) == 0;
        }
        // Other pairs fall to the value classes' equals; two nulls are equal, but a null and a
        // value are not.
        return Objects.equals(left, right);
    }

    static boolean exactlyEqual(ZPEType left, ZPEType right) {
        // Identity is tried first; otherwise both must be non-null and of the same Java class
        // before equals is asked, so a number and a string are never exactly equal.
        return left == right || left != null && right != null && left.getClass() == right.getClass()
                && left.equals(right);
    }

    /**
     * > < >= <= (node numbers 36 37 38 39) of two numbers.
     */
    static ZPEBoolean compare(byte operator, ZPEType left, ZPEType right) {
        if (!(left instanceof ZPENumber && right instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot compare " + ZPEHelperFunctions.getTypeString(left) + " and "
                    + ZPEHelperFunctions.getTypeString(right) + " with "
                    + new YASSByteCodes().symbolToString(operator) + ".");
        }
        double first = ((ZPENumber) left).doubleValue();
        double second = ((ZPENumber) right).doubleValue();
        // Any operator other than >, < and >= is evaluated as <=.
        return new ZPEBoolean(operator == GREATER_THAN ? first > second : operator == LESS_THAN ? first < second
                : operator == GREATER_THAN_OR_EQUAL ? first >= second : first <= second);
    }

    static ZPEType getIndex(ZPEType container, ZPEType index) {
        // A map takes any index as its key, while lists, tuples and strings need a number;
        // anything else, such as indexing a number, is an error.
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            return ((ZPEList) container).get((ZPENumber) index);
        }
        if (container instanceof ZPEMap) {
            return ((ZPEMap) container).get(index);
        }
        if (container instanceof ZPETuple && index instanceof ZPENumber) {
            return ((ZPETuple) container).getIndex((ZPENumber) index);
        }
        if (container instanceof ZPEString && index instanceof ZPENumber) {
            // Wraps what charAt returns in a new string value.
            return new ZPEString(((ZPEString) container).charAt((ZPENumber) index));
        }
        throw new ZPERuntimeException("Cannot index " + ZPEHelperFunctions.getTypeString(container) + " with "
                + ZPEHelperFunctions.getTypeString(index) + ".");
    }

    static void setIndex(ZPEType container, ZPEType index, ZPEType value) {
        // Strings cannot be assigned by index; like any other container, they fall through to the
        // error.
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            ((ZPEList) container).setAt((ZPENumber) index, value);
        } else if (container instanceof ZPEMap) {
            ((ZPEMap) container).put(index, value);
        } else if (container instanceof ZPETuple && index instanceof ZPENumber) {
            ((ZPETuple) container).setValue(value, (ZPENumber) index);
        } else {
            throw new ZPERuntimeException("Cannot assign an index of " + ZPEHelperFunctions.getTypeString(container)
                    + " with " + ZPEHelperFunctions.getTypeString(index) + ".");
        }
    }

    static boolean isIndexSet(ZPEType container, ZPEType index) {
        if (container instanceof ZPEMap) {
            return ((ZPEMap) container).containsKey(index);
        }
        // For anything but a map, an index that is not a number or is negative counts as unset
        // rather than raising an error.
        if (!(index instanceof ZPENumber) || ((ZPENumber) index).intValue() < 0) {
            return false;
        }
        int position = ((ZPENumber) index).intValue();
        if (container instanceof ZPEList) {
            // A list holds positions 0 to size-1, so index 3 of a three-item list is not set.
            return position < ((ZPEList) container).size();
        }
        if (container instanceof ZPETuple) {
            // A tuple slot counts as set only when it holds a non-null value; an out-of-range
            // index is caught and reported as not set.
            try {
                return ((ZPETuple) container).getIndex((ZPENumber) index) != null;
            } catch (IndexOutOfBoundsException outside) {
                return false;
            }
        }
        // Any other container, such as a number, never has an index set.
        return container instanceof ZPEString && position < container.toString().length();
    }

    static void unsetIndex(ZPEType container, ZPEType index) {
        // Only a list with a number index or a map loses an entry; every other container or index
        // is passed over without an error.
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            ((ZPEList) container).removeAt((ZPENumber) index);
        } else if (container instanceof ZPEMap) {
            ((ZPEMap) container).remove(index);
        }
    }
}
