/*
 * A property of a plugin object type, with flags for reading and writing.
 */
package solnotra.zpe.core.plugins;

public record ZPEBinaryPropertyDescriptor(String name, ZPEBinaryTypeDescriptor type, boolean readable,
                                          boolean writable) {
}
