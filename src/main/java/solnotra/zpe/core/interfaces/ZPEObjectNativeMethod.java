package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;

import java.util.HashMap;

/**
 * A method written in Java (or native code), stored as a property of the object that it belongs to.
 * Arguments arrive by parameter name.
 */
public interface ZPEObjectNativeMethod extends ZPEType {
    String getName();

    String[] getParameterNames();

    int getRequiredPermissionLevel();

    ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject parent) throws ExitHalt;

    @Override
    default byte getTypeCode() {
        return 124;
    }
}
