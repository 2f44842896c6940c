/*
 * Wraps one instance of a binary plugin's object type as a ZPE object. The constructor registers a
 * public, mixed-type native-method property for _construct and for each described method. It also
 * adds one Property slot for each described property. All of these call the registry's runtime
 * with the plugin path, the type name and the current native handle. _construct swaps in the
 * handle that the plugin creates, and every answer passes through the registry's toValue, so
 * plugin objects come back wrapped.
 */
package solnotra.zpe.core.plugins;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * An object of a binary plugin's type: its descriptor and the native handle of its instance. Its
 * _construct and methods are native-method properties that call the plugin, and its descriptor's
 * properties read and write the plugin's object.
 */
public class ZPEBinaryPluginObject extends ZPEObject {
    private final ZPEBinaryObjectDescriptor objectDescriptor;
    /**
     * This field is not final because _construct replaces it with the handle that the plugin's
     * create returns. Each later method call and property access reads it again.
     */
    private long nativeHandle;
    private final ZPEBinaryPluginRegistry plugins;
    private final Path path;

    public ZPEBinaryPluginObject(ZPEBinaryObjectDescriptor objectDescriptor, long nativeHandle,
                                 ZPEBinaryPluginRegistry plugins, Path path) {
        super(objectDescriptor.getName());
        this.objectDescriptor = objectDescriptor;
        this.nativeHandle = nativeHandle;
        this.plugins = plugins;
        this.path = path;
        String typeName = objectDescriptor.getName();
        // Because the lambda returns this, the constructor call yields this same wrapper, which
        // now holds the new handle.
        setProperty("_construct", new Method("_construct", objectDescriptor.constructorParameters(), arguments -> {
            this.nativeHandle = plugins.runtime().create(path, typeName, arguments);
            return this;
        }), (byte) 2, (byte) 'v');
        for (ZPEBinaryMethodDescriptor method : objectDescriptor.methods()) {
            // The lambda reads this.nativeHandle on each call instead of capturing its value, so a
            // method invoked after _construct reaches the created instance.
            setProperty(method.name(), new Method(method.name(), method.parameters(), arguments -> plugins.toValue(
                    plugins.runtime().invoke(path, this.nativeHandle, typeName, method.name(), arguments))),
                    (byte) 2, (byte) 'v');
        }
        for (ZPEBinaryPropertyDescriptor property : objectDescriptor.properties()) {
            // These go straight into the property map as Property slots, which hold no value of
            // their own.
            getProperties().put(property.name(), new Property(property.name()));
        }
    }

    public ZPEBinaryObjectDescriptor getObjectDescriptor() {
        return objectDescriptor;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * A property of the plugin's object: each read and write goes to the plugin.
     */
    private final class Property extends ZPEVariable {
        private final String name;

        Property(String name) {
            // The stored value stays null, because the getValue and setValue overrides below never
            // touch it. The overrides also skip ZPEVariable.setValue's type check.
            super(name, null, (byte) 2, (byte) 'v', null);
            this.name = name;
        }

        @Override
        public ZPEType getValue() {
            // Each read goes to the plugin with the current handle, and toValue turns an object
            // answer into a new wrapper.
            return plugins.toValue(plugins.runtime().getProperty(path, nativeHandle, objectDescriptor.getName(), name));
        }

        @Override
        public void setValue(ZPEType value) {
            // The value goes to the plugin as given, with no type check on this side.
            plugins.runtime().setProperty(path, nativeHandle, objectDescriptor.getName(), name, value);
        }
    }

    /**
     * A method (or the constructor) of the plugin's object; the arguments given go to the plugin in
     * parameter order.
     */
    private static final class Method implements ZPEObjectNativeMethod {
        private final String name;
        private final String[] parameterNames;
        private final Function<List<ZPEType>, ZPEType> call;

        Method(String name, List<ZPEBinaryParameterDescriptor> parameters, Function<List<ZPEType>, ZPEType> call) {
            this.name = name;
            // The names keep the descriptor's order, and that order decides the order in which the
            // plugin receives its arguments.
            this.parameterNames = parameters.stream().map(ZPEBinaryParameterDescriptor::name).toArray(String[]::new);
            this.call = call;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return parameterNames;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject parent) {
            List<ZPEType> values = new ArrayList<>();
            // Gathering stops at the first parameter that has no argument, so later arguments are
            // not sent even when given. For example, parameters (a, b, c) with only a and c
            // supplied send [a].
            for (String parameter : parameterNames) {
                if (!arguments.containsKey(parameter)) {
                    break;
                }
                values.add(arguments.get(parameter));
            }
            return call.apply(values);
        }
    }
}
