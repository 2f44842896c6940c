package solnotra.zpe.core;

/**
 * A node of the intermediate abstract syntax tree. Its type is one of the node numbers in
 * YASSByteCodes; which fields a node uses is set out in shared/language.md. Chains (statements,
 * parameters, arguments, items, members) are linked through next.
 */
public class IAST {
    public byte type;
    public String id;
    public String label;
    public Object value;
    public IAST left;
    public IAST middle;
    public IAST next;
    public int programStart;
    public int programEnd;
    /** 2 public, 1 private, 0 protected. */
    public byte scope = 2;
    public byte[] returnTypes;
    public String[] returnObjectTypes;
    public CompiledProgramIndex compiledProgramIndex;

    public byte getScope() {
        return scope;
    }

    public byte[] getReturnTypes() {
        return returnTypes;
    }

    /**
     * Never null when return types are set.
     */
    public String[] getReturnObjectTypes() {
        return returnObjectTypes == null && returnTypes != null ? new String[0] : returnObjectTypes;
    }

    public CompiledProgramIndex getCompiledProgramIndex() {
        return compiledProgramIndex;
    }

    /**
     * A deep copy: left, middle, an IAST value and next are copied too.
     */
    public static IAST copy(IAST source) {
        if (source == null) {
            return null;
        }
        IAST copy = new IAST();
        copy.type = source.type;
        copy.id = source.id;
        copy.label = source.label;
        copy.value = source.value instanceof IAST ? copy((IAST) source.value) : source.value;
        copy.left = copy(source.left);
        copy.middle = copy(source.middle);
        copy.next = copy(source.next);
        copy.programStart = source.programStart;
        copy.programEnd = source.programEnd;
        copy.scope = source.scope;
        copy.returnTypes = source.returnTypes;
        copy.returnObjectTypes = source.returnObjectTypes;
        return copy;
    }
}
