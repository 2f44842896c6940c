package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

/**
 * The value rules shared by every backend: truthiness, type checks, casts and type names.
 */
public final class ZPEHelperFunctions {
    private ZPEHelperFunctions() {
    }

    /**
     * Null, undefined, false, 0, the empty string and empty lists and maps are false; every other
     * value is true.
     */
    public static boolean ToBoolean(ZPEType value) {
        if (value == null || value instanceof Undefined) {
            return false;
        }
        if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        }
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue() != 0;
        }
        if (value instanceof ZPEString) {
            return !value.toString().isEmpty();
        }
        if (value instanceof ZPEList) {
            return !((ZPEList) value).isEmpty();
        }
        if (value instanceof ZPEMap) {
            return !((ZPEMap) value).isEmpty();
        }
        return true;
    }

    /**
     * Mixed ('v') accepts anything, null included; every other code needs a value of that type.
     */
    public static boolean checkType(ZPEType value, byte typeCode) {
        return typeCode == 'v' || value != null && value.getTypeCode() == typeCode;
    }

    /**
     * Casts to number, string, boolean, list, map or mixed; any other target is an error.
     */
    public static ZPEType typeCast(ZPEType value, byte typeCode) {
        switch (typeCode) {
            case 'v':
                return value;
            case 's':
                return new ZPEString(String.valueOf(value));
            case 'b':
                return new ZPEBoolean(ToBoolean(value));
            case 'x':
                if (value instanceof ZPENumber) {
                    return value;
                }
                if (value instanceof ZPEBoolean) {
                    return new ZPENumber(((ZPEBoolean) value).getValue() ? 1L : 0L);
                }
                try {
                    String text = String.valueOf(value).trim();
                    return text.matches("[-+]?\\d+") ? new ZPENumber(Long.parseLong(text))
                            : new ZPENumber(Double.parseDouble(text));
                } catch (NumberFormatException notNumeric) {
                    throw new ZPERuntimeException("Cannot cast `" + value + "` to number.");
                }
            case 'l':
                if (value instanceof ZPEList) {
                    return value;
                }
                ZPEList list = new ZPEList();
                if (value instanceof ZPEMap) {
                    for (java.util.Map.Entry<ZPEType, ZPEType> entry : ((ZPEMap) value).entrySet()) {
                        list.add(entry.getValue());
                    }
                } else if (value instanceof ZPEString) {
                    for (char character : value.toString().toCharArray()) {
                        list.add(new ZPEString(String.valueOf(character)));
                    }
                } else {
                    list.add(value);
                }
                return list;
            case 'm':
                if (value instanceof ZPEMap) {
                    return value;
                }
                if (value instanceof ZPEList) {
                    ZPEMap map = new ZPEMap();
                    for (int index = 0; index < ((ZPEList) value).size(); index++) {
                        map.put(new ZPENumber(index), ((ZPEList) value).get(index));
                    }
                    return map;
                }
                break;
            default:
                if (checkType(value, typeCode)) {
                    return value;
                }
        }
        throw new ZPERuntimeException("Cannot cast " + getTypeString(value) + " to "
                + new YASSByteCodes().symbolToString(typeCode) + ".");
    }

    /**
     * The lower-case name of a value's type: number, string, boolean, list, map, object,
     * function, tuple, record, undefined, or null.
     */
    public static String getTypeString(ZPEType value) {
        if (value == null) {
            return "null";
        }
        return new YASSByteCodes().symbolToString(value.getTypeCode());
    }

    /**
     * A variable of the given type code (and object type, for objects) that refuses a value of
     * another type. A null value is kept as the initial value without a check.
     */
    public static ZPEVariable createTypedVariable(String name, ZPEType value, int scope, String objectType,
                                                  byte typeCode) {
        ZPEVariable variable = new ZPEVariable(name, null, (byte) scope, typeCode, objectType);
        if (value != null) {
            variable.setValue(value);
        }
        return variable;
    }
}
