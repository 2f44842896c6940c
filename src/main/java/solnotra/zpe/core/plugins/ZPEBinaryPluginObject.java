package solnotra.zpe.core.plugins;

import solnotra.zpe.core.ZPEObject;

/**
 * An object of a binary plugin's type: its descriptor and the native handle of its instance.
 */
public class ZPEBinaryPluginObject extends ZPEObject {
    private final ZPEBinaryObjectDescriptor objectDescriptor;
    private long nativeHandle;

    public ZPEBinaryPluginObject(ZPEBinaryObjectDescriptor objectDescriptor, long nativeHandle) {
        super(objectDescriptor.getName());
        this.objectDescriptor = objectDescriptor;
        this.nativeHandle = nativeHandle;
    }

    public ZPEBinaryObjectDescriptor getObjectDescriptor() {
        return objectDescriptor;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }
}
