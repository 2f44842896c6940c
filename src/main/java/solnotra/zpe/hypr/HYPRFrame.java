/*
 * Holds one invocation's argument and local arrays; the arrays are stored as given, not copied, so
 * writes through setLocal or through the returned arrays are visible to every holder of the same
 * array.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Activation frame of arguments and locals used by HYPR execution.
 */
public final class HYPRFrame {
    private final ZPEType[] arguments;
    private final ZPEType[] locals;

    public HYPRFrame(ZPEType[] arguments, int localCount) {
        this(arguments, new ZPEType[localCount]);
    }

    public HYPRFrame(ZPEType[] arguments, ZPEType[] locals) {
        this.arguments = arguments;
        this.locals = locals;
    }

    public ZPEType[] arguments() {
        return arguments;
    }

    public ZPEType[] locals() {
        return locals;
    }

    public ZPEType local(int slot) {
        return locals[slot];
    }

    public void setLocal(int slot, ZPEType value) {
        locals[slot] = value;
    }
}
