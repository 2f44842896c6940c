package solnotra.zpe.core.plugins;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.nio.file.Path;
import java.util.List;

/**
 * Loads binary plugins and creates, calls, reads, writes and destroys their objects, and calls
 * their functions. A plugin is named by the path of its library.
 */
public interface ZPEBinaryPluginRuntime {
    ZPEBinaryPluginDescriptor loadDescriptor(Path path) throws ZPERuntimeException;

    long create(Path path, String typeName, List<ZPEType> arguments) throws ZPERuntimeException;

    ZPEBinaryCallResult invoke(Path path, long handle, String typeName, String methodName, List<ZPEType> arguments)
            throws ZPERuntimeException;

    ZPEBinaryCallResult invokeFunction(Path path, String functionName, List<ZPEType> arguments)
            throws ZPERuntimeException;

    ZPEBinaryCallResult getProperty(Path path, long handle, String typeName, String propertyName)
            throws ZPERuntimeException;

    void setProperty(Path path, long handle, String typeName, String propertyName, ZPEType value)
            throws ZPERuntimeException;

    void destroy(Path path, long handle, String typeName);
}
