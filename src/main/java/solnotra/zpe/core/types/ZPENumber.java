package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A number: integral values are held as Long, others as Double. Numbers are mutable (a counted
 * loop steps its variable in place), so they are copied on assignment.
 */
public final class ZPENumber implements ZPECoreType {
    private Number value;

    public ZPENumber(Number value) {
        setValue(value);
    }

    public ZPENumber(long value) {
        this.value = value;
    }

    public ZPENumber(double value) {
        this.value = value;
    }

    public Number currentValue() {
        return value;
    }

    public void setValue(Number number) {
        this.value = isIntegral(number) ? (Number) number.longValue() : (Number) number.doubleValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public int intValue() {
        return value.intValue();
    }

    private static boolean isIntegral(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPENumber(value);
    }

    @Override
    public byte getTypeCode() {
        return 'x';
    }

    /**
     * Integral and floating values are never equal here, so 1 === 1.0 is false; == compares by
     * value elsewhere.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ZPENumber && value.equals(((ZPENumber) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        if (value instanceof Double) {
            double number = value.doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(value);
    }
}
