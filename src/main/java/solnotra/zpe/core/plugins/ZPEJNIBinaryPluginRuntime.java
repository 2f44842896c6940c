/*
 * Loads a native bridge library when the class is initialised, then opens plugin libraries through
 * it and caches one native handle per absolute, normalised path. Every public operation first
 * turns the path into a handle with library(path), encodes ZPE values as tagged JSON, calls the
 * matching native method and decodes the tagged JSON it returns. loadDescriptor checks the
 * plugin's ABI number before parsing its descriptor JSON into object, property, method and
 * function descriptors. The native methods cannot be bound until loadBridge in the static
 * initialiser succeeds, so a failed bridge load stops the class from initialising.
 */
package solnotra.zpe.core.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JNI-backed binary plugin runtime that exchanges values with a native bridge
 * library as JSON.
 */
public final class ZPEJNIBinaryPluginRuntime implements ZPEBinaryPluginRuntime {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Maps each normalised plugin path to its native handle; ConcurrentHashMap.computeIfAbsent
     * runs the native loader at most once per key. Entries are never removed, even by destroy.
     */
    private final Map<Path, Long> libraries = new ConcurrentHashMap<>();

    /**
     * Returns the plugin handle that every other native method takes as its first argument.
     */
    private static native long nativeLoadPlugin(String path);

    private static native int nativeAbiVersion(long plugin);

    private static native String nativeDescriptor(long plugin);

    /**
     * argsJson is the tagged array built by encodeArguments; the returned long is the new object's
     * handle, passed back as-is to callers of create.
     */
    private static native long nativeCreate(long plugin, String typeName, String argsJson);

    /**
     * Returns a tagged result string that decodeResult parses, and a null return is reported as an
     * error there.
     */
    private static native String nativeInvoke(long plugin, long objectHandle, String typeName, String methodName,
            String argsJson);

    private static native String nativeInvokeFunction(long plugin, String functionName, String argsJson);

    private static native String nativeGetProperty(long plugin, long objectHandle, String typeName, String propertyName);

    /**
     * valueJson is a single tagged value from encodeValue, not an array.
     */
    private static native void nativeSetProperty(long plugin, long objectHandle, String typeName, String propertyName,
            String valueJson);

    private static native void nativeDestroy(long plugin, long objectHandle, String typeName);

    static {
        loadBridge();
    }

    private static void loadBridge() {
        // A non-blank zpe.plugin.bridge property bypasses the whole search; a relative value
        // resolves against the working directory.
        String explicit = System.getProperty("zpe.plugin.bridge");
        if (explicit != null && !explicit.isBlank()) {
            System.load(Path.of(explicit).toAbsolutePath().toString());
            return;
        }

        // Matches on substrings of the lower-cased OS name, e.g. "Windows 11" gives the .dll name
        // and "Mac OS X" gives the .dylib name; anything else gets the .so name.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String libraryName = os.contains("win") ? "zpe_plugin_bridge.dll"
                : os.contains("mac") ? "libzpe_plugin_bridge.dylib" : "libzpe_plugin_bridge.so";

        // Searched in order: install path, the directory of the running process's executable, then
        // the working directory. The first regular file found is loaded.
        ArrayList<Path> candidates = new ArrayList<>();
        candidates.add(Path.of(ZPEInstance.getInstallPath(), libraryName));
        // The command is optional, so when the platform does not report it this candidate is
        // simply absent.
        ProcessHandle.current().info().command().ifPresent(command -> {
            Path executable = Path.of(command).toAbsolutePath().normalize();
            if (executable.getParent() != null) {
                candidates.add(executable.getParent().resolve(libraryName));
            }
        });
        candidates.add(Path.of(System.getProperty("user.dir", "."), libraryName));

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                System.load(candidate.toAbsolutePath().toString());
                return;
            }
        }
        // Last resort: the JVM maps the bare name to a platform file name and looks for it on
        // java.library.path.
        System.loadLibrary("zpe_plugin_bridge");
    }

    private long library(Path path) {
        // Normalising lets "plugins/../plugins/a.so" and "plugins/a.so" share one cache entry and
        // so one native load.
        Path normalised = path.toAbsolutePath().normalize();
        return libraries.computeIfAbsent(normalised, key -> nativeLoadPlugin(key.toString()));
    }

    @Override
    public ZPEBinaryPluginDescriptor loadDescriptor(Path path) throws ZPERuntimeException {
        // The library is loaded and cached before the ABI check, so it stays loaded even when the
        // version is rejected.
        long handle = library(path);
        int abiVersion = nativeAbiVersion(handle);
        if (abiVersion != 1) {
            throw new ZPERuntimeException("Unsupported binary plugin ABI " + abiVersion + '.');
        }
        String json = nativeDescriptor(handle);
        if (json == null) {
            throw new ZPERuntimeException("The plugin returned no descriptor.");
        }
        // Any exception from reading or parsing, including valueOf on an unknown type name, is
        // rewrapped with its message.
        try {
            return parseDescriptor(JSON.readTree(json));
        } catch (Exception ex) {
            throw new ZPERuntimeException("Invalid binary plugin descriptor: " + ex.getMessage());
        }
    }

    @Override
    public long create(Path path, String typeName, List<ZPEType> arguments) throws ZPERuntimeException {
        return nativeCreate(library(path), typeName, encodeArguments(arguments));
    }

    @Override
    public ZPEBinaryCallResult invoke(Path path, long handle, String typeName, String methodName, List<ZPEType> arguments)
            throws ZPERuntimeException {
        return decodeResult(nativeInvoke(library(path), handle, typeName, methodName, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult invokeFunction(Path path, String functionName, List<ZPEType> arguments)
            throws ZPERuntimeException {
        return decodeResult(nativeInvokeFunction(library(path), functionName, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult getProperty(Path path, long handle, String typeName, String propertyName)
            throws ZPERuntimeException {
        return decodeResult(nativeGetProperty(library(path), handle, typeName, propertyName));
    }

    @Override
    public void setProperty(Path path, long handle, String typeName, String propertyName, ZPEType value)
            throws ZPERuntimeException {
        nativeSetProperty(library(path), handle, typeName, propertyName, encodeValue(value).toString());
    }

    @Override
    public void destroy(Path path, long handle, String typeName) {
        nativeDestroy(library(path), handle, typeName);
    }

    /**
     * "object" results carry a type name and handle, e.g.
     * {"kind":"object","objectType":"Timer","handle":5}; "value" results wrap one tagged value. A
     * missing handle reads as 0.
     */
    private static ZPEBinaryCallResult decodeResult(String json) {
        if (json == null) {
            throw new ZPERuntimeException("The native plugin returned no result.");
        }
        try {
            JsonNode root = JSON.readTree(json);
            String kind = requiredText(root, "kind");
            if ("object".equals(kind)) {
                return ZPEBinaryCallResult.object(requiredText(root, "objectType"), root.path("handle").asLong());
            }
            if ("value".equals(kind)) {
                return ZPEBinaryCallResult.value(decodeValue(root.get("value")));
            }
            throw new ZPERuntimeException("Unknown native result kind '" + kind + "'.");
        } catch (ZPERuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ZPERuntimeException("Invalid native result: " + ex.getMessage());
        }
    }

    /**
     * Produces a JSON array of tagged values in argument order; an empty list yields "[]".
     */
    private static String encodeArguments(List<ZPEType> arguments) {
        ArrayNode nodes = JSON.createArrayNode();
        for (ZPEType argument : arguments) {
            nodes.add(encodeValue(argument));
        }
        return nodes.toString();
    }

    /**
     * Every value becomes an object with a "type" tag and, for most types, a "value" field that
     * decodeValue reads back.
     */
    private static JsonNode encodeValue(ZPEType value) {
        ObjectNode node = JSON.createObjectNode();
        if (value instanceof ZPEString) {
            node.put("type", "string").put("value", value.toString());
        } else if (value instanceof ZPENumber) {
            Number number = ((ZPENumber) value).currentValue();
            node.put("type", "number");
            // Boxed integral types are sent as JSON integers and anything else as a double, so
            // Integer 7 becomes 7 and Double 2.5 becomes 2.5.
            if (number instanceof Byte || number instanceof Short || number instanceof Integer || number instanceof Long) {
                node.put("value", number.longValue());
            } else {
                node.put("value", number.doubleValue());
            }
        } else if (value instanceof ZPEBoolean) {
            node.put("type", "boolean").put("value", ((ZPEBoolean) value).getValue());
        } else if (value instanceof ZPEList) {
            node.put("type", "list");
            ArrayNode values = node.putArray("value");
            for (ZPEType item : (ZPEList) value) {
                values.add(encodeValue(item));
            }
        } else if (value instanceof ZPEMap) {
            // Entries go out as an array of key/value objects rather than a JSON object, so keys
            // can be any encodable value, not only strings.
            node.put("type", "map");
            ArrayNode values = node.putArray("value");
            for (Map.Entry<ZPEType, ZPEType> entry : ((ZPEMap) value).entrySet()) {
                ObjectNode item = values.addObject();
                item.set("key", encodeValue(entry.getKey()));
                item.set("value", encodeValue(entry.getValue()));
            }
        } else if (value instanceof ZPEBinaryPluginObject) {
            ZPEBinaryPluginObject object = (ZPEBinaryPluginObject) value;
            node.put("type", "object").put("objectType", object.getObjectDescriptor().getName()).put("handle",
                    object.getNativeHandle());
        } else if (value == null || value.getTypeCode() == -4) {
            node.put("type", "null");
        } else if (value.getTypeCode() == YASSByteCodes.TYPE_UNDEFINED) {
            node.put("type", "undefined");
        } else {
            throw new ZPERuntimeException("The value type cannot cross the binary plugin boundary.");
        }
        return node;
    }

    private static ZPEType decodeValue(JsonNode node) {
        // A missing node or a non-object, such as a bare JSON number, is rejected.
        if (node == null || !node.isObject()) {
            throw new ZPERuntimeException("A tagged ZPE value was expected.");
        }
        String type = requiredText(node, "type");
        // Read for every type but ignored by "object", "null" and "undefined".
        JsonNode value = node.get("value");
        switch (type) {
            case "string":
                return new ZPEString(value.asText());
            case "number":
                // Integral JSON numbers decode as long and others as double, so 4 becomes
                // ZPENumber(4L) while 4.0 stays a double.
                return value.isIntegralNumber() ? new ZPENumber(value.asLong()) : new ZPENumber(value.asDouble());
            case "boolean":
                return new ZPEBoolean(value.asBoolean());
            case "list": {
                ZPEList list = new ZPEList();
                for (JsonNode item : value) {
                    list.add(decodeValue(item));
                }
                return list;
            }
            case "map": {
                ZPEMap map = new ZPEMap();
                for (JsonNode entry : value) {
                    // Each entry mirrors encodeValue's map layout with tagged "key" and "value"
                    // objects.
                    map.put(decodeValue(entry.get("key")), decodeValue(entry.get("value")));
                }
                return map;
            }
            case "object":
                // Native objects come back as references built from the type name and handle; a
                // missing handle reads as 0.
                return new ZPEBinaryObjectReference(requiredText(node, "objectType"), node.path("handle").asLong());
            case "null":
                // "null" decodes to Java null, not to a ZPE value.
                return null;
            case "undefined":
                return Undefined.getInstance();
            default:
                throw new ZPERuntimeException("Unsupported native value type '" + type + "'.");
        }
    }

    /**
     * Only "objects", "name" and "version" are mandatory. Missing property, method, parameter and
     * function lists become empty, properties default to readable and writable, and a missing
     * abiVersion reads as 0.
     */
    private static ZPEBinaryPluginDescriptor parseDescriptor(JsonNode root) {
        ArrayList<ZPEBinaryObjectDescriptor> objects = new ArrayList<>();
        for (JsonNode object : requiredArray(root, "objects")) {
            ArrayList<ZPEBinaryPropertyDescriptor> properties = new ArrayList<>();
            // Every property, method and parameter must carry a type, because parseType throws on
            // a missing node.
            for (JsonNode property : arrayOrEmpty(object.get("properties"))) {
                properties.add(new ZPEBinaryPropertyDescriptor(requiredText(property, "name"),
                        parseType(property.get("type")), property.path("readable").asBoolean(true),
                        property.path("writable").asBoolean(true)));
            }
            ArrayList<ZPEBinaryMethodDescriptor> methods = new ArrayList<>();
            for (JsonNode method : arrayOrEmpty(object.get("methods"))) {
                methods.add(new ZPEBinaryMethodDescriptor(requiredText(method, "name"),
                        parseParameters(method.path("parameters")), parseType(method.get("returnType"))));
            }
            objects.add(new ZPEBinaryObjectDescriptor(requiredText(object, "name"),
                    parseParameters(object.path("constructorParameters")), properties, methods));
        }

        ArrayList<ZPEBinaryFunctionDescriptor> functions = new ArrayList<>();
        for (JsonNode function : arrayOrEmpty(root.get("functions"))) {
            functions.add(new ZPEBinaryFunctionDescriptor(requiredText(function, "name"),
                    parseParameters(function.path("parameters")), parseType(function.get("returnType"))));
        }
        // This abiVersion is taken from the JSON and is separate from the native ABI check in
        // loadDescriptor.
        return new ZPEBinaryPluginDescriptor(root.path("abiVersion").asInt(), requiredText(root, "name"),
                requiredText(root, "version"), objects, functions);
    }

    private static ArrayList<ZPEBinaryParameterDescriptor> parseParameters(JsonNode node) {
        ArrayList<ZPEBinaryParameterDescriptor> parameters = new ArrayList<>();
        for (JsonNode parameter : arrayOrEmpty(node)) {
            parameters.add(new ZPEBinaryParameterDescriptor(requiredText(parameter, "name"),
                    parseType(parameter.get("type")), parameter.path("optional").asBoolean(false)));
        }
        return parameters;
    }

    /**
     * Accepts a bare name such as "number" or an object such as
     * {"type":"object","objectType":"Timer"}. Names are upper-cased for valueOf, which throws on
     * unknown names, and a missing objectType yields null.
     */
    private static ZPEBinaryTypeDescriptor parseType(JsonNode node) {
        if (node == null) {
            throw new ZPERuntimeException("A type descriptor is missing.");
        }
        if (node.isTextual()) {
            return new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.valueOf(node.asText().toUpperCase(Locale.ROOT)));
        }
        ZPEBinaryValueType type = ZPEBinaryValueType.valueOf(requiredText(node, "type").toUpperCase(Locale.ROOT));
        return new ZPEBinaryTypeDescriptor(type, node.path("objectType").asText(null));
    }

    /**
     * Unlike arrayOrEmpty, a missing or non-array field here is an error.
     */
    private static Iterable<JsonNode> requiredArray(JsonNode node, String name) {
        JsonNode value = node.get(name);
        if (value != null && value.isArray()) {
            return value;
        }
        throw new ZPERuntimeException("Descriptor field '" + name + "' must be an array.");
    }

    private static Iterable<JsonNode> arrayOrEmpty(JsonNode node) {
        // Missing and non-array nodes are treated alike, as an empty list.
        return node == null || !node.isArray() ? Collections.<JsonNode>emptyList() : node;
    }

    private static String requiredText(JsonNode node, String name) {
        JsonNode value = node == null ? null : node.get(name);
        // Rejects a null parent node, a missing field, a non-string such as a number, and the
        // empty string; nothing is coerced to text.
        if (value == null || !value.isTextual() || value.asText().isEmpty()) {
            throw new ZPERuntimeException("Missing text field '" + name + "'.");
        }
        return value.asText();
    }
}
