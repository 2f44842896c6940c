package solnotra.zpe.core.interfaces;

/**
 * A value that is copied when it is assigned or passed as an argument.
 */
public interface ZPECoreType extends ZPEType {
    ZPEType copyOfMe();
}
