package solnotra.zpe.core.plugins;

/**
 * The kinds of value that cross the plugin boundary, as named in a descriptor.
 */
public enum ZPEBinaryValueType {
    STRING,
    NUMBER,
    BOOLEAN,
    LIST,
    MAP,
    OBJECT,
    NULL,
    UNDEFINED
}
