/*
 * A method of a plugin object type: its name, its parameters in order and its return type.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryMethodDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters,
                                        ZPEBinaryTypeDescriptor returnType) {
}
