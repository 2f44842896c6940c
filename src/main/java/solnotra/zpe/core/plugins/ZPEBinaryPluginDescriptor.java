package solnotra.zpe.core.plugins;

import java.util.List;

/**
 * What a binary plugin offers: its object types and its functions.
 */
public record ZPEBinaryPluginDescriptor(int abiVersion, String name, String version,
                                        List<ZPEBinaryObjectDescriptor> objects,
                                        List<ZPEBinaryFunctionDescriptor> functions) {
}
