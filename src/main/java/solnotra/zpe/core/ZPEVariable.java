package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A named slot with a visibility (2 public, 1 private, 0 protected) and a declared type code. A
 * slot whose type is not mixed ('v') refuses a value of another type.
 */
public class ZPEVariable {
    private final String name;
    private final byte scope;
    private final byte type;
    private final String objectType;
    private ZPEType value;

    public ZPEVariable(String name, ZPEType value, byte scope, byte type, String objectType) {
        this.name = name;
        this.scope = scope;
        this.type = type;
        this.objectType = objectType;
        this.value = value;
    }

    public ZPEType getValue() {
        return value;
    }

    public void setValue(ZPEType value) {
        if (!ZPEHelperFunctions.checkType(value, type)
                || type == '}' && objectType != null && !objectType.isEmpty()
                && !(value instanceof ZPEObject && ((ZPEObject) value).isInstanceOf(objectType))) {
            throw new ZPERuntimeException("The variable " + name + " expects "
                    + new YASSByteCodes().symbolToString(type) + " but received "
                    + ZPEHelperFunctions.getTypeString(value) + ".");
        }
        this.value = value;
    }

    public byte getScope() {
        return scope;
    }
}
