/*
 * One parameter of a plugin call: its name, its type and whether it is optional.
 */
package solnotra.zpe.core.plugins;

public record ZPEBinaryParameterDescriptor(String name, ZPEBinaryTypeDescriptor type, boolean optional) {
}
