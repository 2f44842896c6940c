package solnotra.zpe.core.plugins;

/**
 * A value type; an object type also names its object type (null when any will do).
 */
public record ZPEBinaryTypeDescriptor(ZPEBinaryValueType type, String objectType) {
    public ZPEBinaryTypeDescriptor(ZPEBinaryValueType type) {
        this(type, null);
    }
}
