package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object: an instance of a structure, an object literal, or an object type registered with the
 * runtime. Its id names its type. Properties keep their visibility and type.
 */
public class ZPEObject implements ZPEType {
    private final Map<String, ZPEVariable> properties = new LinkedHashMap<>();
    private String id;
    private ZPERuntimeEnvironment runtime;

    public ZPEObject(String id) {
        this.id = id;
    }

    /**
     * A property that is not set reads as undefined.
     */
    public ZPEType getProperty(String name) {
        ZPEVariable variable = properties.get(name);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }

    public void setProperty(String name, ZPEType value, byte scope, byte type) {
        ZPEVariable variable = new ZPEVariable(name, null, scope, type, null);
        variable.setValue(value);
        properties.put(name, variable);
    }

    public ZPEVariable getRawVariable(String name) {
        return properties.get(name);
    }

    public Map<String, ZPEVariable> getProperties() {
        return properties;
    }

    public void setRuntime(ZPERuntimeEnvironment runtime) {
        this.runtime = runtime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isInstanceOf(String typeName) {
        return typeName != null && typeName.equals(id);
    }

    @Override
    public byte getTypeCode() {
        return '}';
    }

    /**
     * Prints the properties that hold a value, as {name: value, ...}; native methods are left out.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, ZPEVariable> property : properties.entrySet()) {
            ZPEType value = property.getValue().getValue();
            if (value != ZPE.UNDEFINED && !(value instanceof ZPEObjectNativeMethod)) {
                text.append(text.length() > 1 ? ", " : "").append(property.getKey()).append(": ").append(value);
            }
        }
        return text.append('}').toString();
    }
}
