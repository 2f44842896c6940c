/*
 * A plugin object type as the plugin describes it: its name, constructor parameters, properties
 * and methods.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryObjectDescriptor(String name, List<ZPEBinaryParameterDescriptor> constructorParameters,
                                        List<ZPEBinaryPropertyDescriptor> properties,
                                        List<ZPEBinaryMethodDescriptor> methods) {
    /**
     * The registry and ZPEBinaryPluginObject read the type name through this accessor.
     */
    public String getName() {
        return name;
    }
}
