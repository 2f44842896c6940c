/*
 * A function value that names one function of a HYPRProgram. Each invoke installs that program
 * through withProgram and resolves the name with program.call at call time, not when the reference
 * is created.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

/** Reference to a named function of a HYPR program, invoked through that program. */
public final class HYPRFunctionReference implements ZPEType {
    private final HYPRProgram program;
    private final String name;

    HYPRFunctionReference(HYPRProgram program, String name) {
        this.program = program;
        this.name = name;
    }

    @Override
    public byte getTypeCode() {
        return YASSByteCodes.TYPE_FUNCTION;
    }

    public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        return HYPRExecutionSupport.withProgram(program, () -> program.call(environment, name, arguments));
    }

    @Override
    public String toString() {
        return name;
    }
}
