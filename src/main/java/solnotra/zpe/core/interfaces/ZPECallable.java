package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;

/**
 * A function value: closures, lambdas and function references.
 */
public interface ZPECallable extends ZPEType {
    ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments) throws ExitHalt, BreakPointHalt;
}
