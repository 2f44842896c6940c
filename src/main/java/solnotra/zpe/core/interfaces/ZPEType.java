package solnotra.zpe.core.interfaces;

/**
 * Every value that a ZPE program can hold. The type code is one of the codes in YASSByteCodes.
 */
public interface ZPEType {
    byte getTypeCode();
}
