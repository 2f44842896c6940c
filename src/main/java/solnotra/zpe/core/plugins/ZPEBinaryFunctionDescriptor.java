/*
 * A plugin function: its name, its parameters in call order and its return type.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryFunctionDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters,
                                          ZPEBinaryTypeDescriptor returnType) {
}
