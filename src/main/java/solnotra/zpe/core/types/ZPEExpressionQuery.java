package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;

/**
 * A query (from $x in source where c select r). It is lazy: the where and select clauses run
 * only when it is listed, counted or iterated, and again each time.
 */
public final class ZPEExpressionQuery implements ZPEType, Iterable<ZPEType> {
    private final Iterable<?> source;
    private final ClauseFactory where;
    private final ClauseFactory select;

    /**
     * The where clause may be null, which keeps every item.
     */
    public ZPEExpressionQuery(Iterable<?> source, ClauseFactory where, ClauseFactory select) {
        this.source = source;
        this.where = where;
        this.select = select;
    }

    public ZPEList asList() {
        ZPEList results = new ZPEList();
        Clause condition = where == null ? null : where.create();
        Clause projection = select.create();
        try {
            for (Object item : source) {
                ZPEType value = (ZPEType) item;
                if (condition == null || ZPEHelperFunctions.ToBoolean(condition.apply(value))) {
                    results.add(projection.apply(value));
                }
            }
        } catch (ExitHalt | BreakPointHalt halt) {
            throw new ZPERuntimeException(halt.getMessage());
        }
        return results;
    }

    public int size() {
        return asList().size();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return asList().iterator();
    }

    @Override
    public byte getTypeCode() {
        return 'l';
    }

    @Override
    public String toString() {
        return asList().toString();
    }

    /**
     * Makes the clause for one run of the query.
     */
    @FunctionalInterface
    public interface ClauseFactory {
        Clause create();
    }

    @FunctionalInterface
    public interface Clause {
        ZPEType apply(ZPEType value) throws ExitHalt, BreakPointHalt;
    }
}
