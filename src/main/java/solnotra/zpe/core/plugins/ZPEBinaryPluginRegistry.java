package solnotra.zpe.core.plugins;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The binary plugins that an environment loaded: their object types and functions by name, and the
 * plugin file that offers each.
 */
public final class ZPEBinaryPluginRegistry {
    private final Map<String, ZPEBinaryObjectDescriptor> objectTypes = new HashMap<>();
    private final Map<String, Path> objectTypePaths = new HashMap<>();
    private final Map<String, Path> functionPaths = new HashMap<>();
    // Created with the first plugin, so an environment that loads none needs no native bridge.
    private ZPEBinaryPluginRuntime runtime;

    public void load(Path path) throws ZPERuntimeException {
        if (runtime == null) {
            runtime = new ZPEJNIBinaryPluginRuntime();
        }
        ZPEBinaryPluginDescriptor descriptor = runtime.loadDescriptor(path);
        for (ZPEBinaryObjectDescriptor objectType : descriptor.objects()) {
            objectTypes.put(objectType.getName(), objectType);
            objectTypePaths.put(objectType.getName(), path);
        }
        for (ZPEBinaryFunctionDescriptor function : descriptor.functions()) {
            functionPaths.put(function.name(), path);
        }
    }

    /**
     * An object of a registered type around a native handle (0 until its _construct runs), else
     * null.
     */
    public ZPEBinaryPluginObject createObject(String typeName, long handle) {
        ZPEBinaryObjectDescriptor objectType = objectTypes.get(typeName);
        return objectType == null ? null
                : new ZPEBinaryPluginObject(objectType, handle, this, objectTypePaths.get(typeName));
    }

    public boolean hasFunction(String name) {
        return functionPaths.containsKey(name);
    }

    public ZPEType invokeFunction(String name, ZPEType[] arguments) throws ZPERuntimeException {
        return toValue(runtime.invokeFunction(functionPaths.get(name), name, Arrays.asList(arguments)));
    }

    /**
     * A plugin's answer as a value: an object of the plugin becomes a plugin object again.
     */
    ZPEType toValue(ZPEBinaryCallResult result) {
        if (result.isObject()) {
            return createObject(result.objectType(), result.handle());
        }
        if (result.value() instanceof ZPEBinaryObjectReference reference) {
            return createObject(reference.objectType(), reference.handle());
        }
        return result.value();
    }

    ZPEBinaryPluginRuntime runtime() {
        return runtime;
    }
}
