package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A function value of the standard runtime. A closure (an anonymous function or an arrow
 * function) reads and writes the variables of the scope it was made in, and takes exactly its
 * parameters. A named function (a reference, or a nested function) is called as a program
 * function: its arguments are copied and missing ones take their defaults; a nested one reads the
 * variables of its enclosing function.
 */
final class ZPEFunctionValue implements ZPECallable {
    final ZPEStandardRuntime runtime;
    final IAST function;
    final ZPEStandardRuntime.Scope scope;
    final boolean closure;

    ZPEFunctionValue(ZPEStandardRuntime runtime, IAST function, ZPEStandardRuntime.Scope scope, boolean closure) {
        this.runtime = runtime;
        this.function = function;
        this.scope = scope;
        this.closure = closure;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        return runtime.call(this, arguments, null);
    }

    @Override
    public byte getTypeCode() {
        return YASSByteCodes.TYPE_FUNCTION;
    }

    @Override
    public String toString() {
        return function.id == null || function.id.isEmpty() ? "anonymous function" : function.id;
    }
}
