/*
 * Keeps a record's fields as ZPEVariable slots in insertion order, so each read and write goes
 * through that slot's getValue and setValue and its type check. After lock runs, addField refuses
 * new names. A name that is replaced before locking keeps its first position, because the map is a
 * LinkedHashMap.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value with named, typed fields. Once locked it takes no new fields; its fields keep their
 * types. It prints as Name{x: 1, y: 2}.
 */
public final class ZPERecord implements ZPEType {
    private final String name;
    private final Map<String, ZPEVariable> fields = new LinkedHashMap<>();
    private boolean locked;

    public ZPERecord(ZPERuntimeEnvironment runtime, String name) {
        this.name = name;
    }

    public void addField(String fieldName, ZPEVariable variable) {
        if (locked) {
            throw new ZPERuntimeException("Record `" + name + "` cannot take a new field `" + fieldName + "`.");
        }
        fields.put(fieldName, variable);
    }

    public ZPEType getField(String fieldName) {
        return field(fieldName).getValue();
    }

    public void setField(String fieldName, ZPEType value) {
        // The slot's setValue throws a ZPERuntimeException when the value does not fit the field's
        // declared type.
        field(fieldName).setValue(value);
    }

    public void lock() {
        locked = true;
    }

    private ZPEVariable field(String fieldName) {
        // A leading $ is dropped before the lookup, so $x and x name the same field. The error
        // message keeps the name as it was given.
        ZPEVariable variable = fields.get(fieldName.startsWith("$") ? fieldName.substring(1) : fieldName);
        if (variable == null) {
            throw new ZPERuntimeException("Record `" + name + "` has no field `" + fieldName + "`.");
        }
        return variable;
    }

    @Override
    public byte getTypeCode() {
        return 'r';
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (Map.Entry<String, ZPEVariable> field : fields.entrySet()) {
            // No separator goes before the first field, which is detected by the text still ending
            // in the opening brace.
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ")
                    .append(field.getKey()).append(": ").append(field.getValue().getValue());
        }
        return text.append('}').toString();
    }
}
