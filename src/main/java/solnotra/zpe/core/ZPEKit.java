package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Entry points for compiling and running ZPE source.
 */
public final class ZPEKit {
    private ZPEKit() {
    }

    public static IAST compile(String source) throws CompileException {
        return new ZPEParser(source).parseProgram();
    }

    public static ZPEType interpret(String source, ZPEType[] arguments, int permissionLevel) throws Exception {
        throw new UnsupportedOperationException("ZPEKit.interpret is not written yet.");
    }
}
