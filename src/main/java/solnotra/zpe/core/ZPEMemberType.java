package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A value whose members are called as $value.name(arguments).
 */
public interface ZPEMemberType extends ZPEType {
    ZPEType invokeMember(String name, ZPEType[] arguments);
}
