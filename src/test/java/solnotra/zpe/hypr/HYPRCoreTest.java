/*
 * Tests HYPR pieces below source parsing: a function tree built by hand from raw node codes and
 * run on the interpreter, the JIT and a tiered target. It also covers HYPRExecutionSupport's
 * number equality, deep copying, lazy queries, type checks and casts.
 */
package solnotra.zpe.hypr;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HYPRCoreTest {
    private static IAST node(int type, String id, Object value, IAST left, IAST middle) {
        IAST node = new IAST();
        // The int is narrowed to a byte, so codes outside -128 to 127 would wrap.
        node.type = (byte) type;
        node.id = id;
        node.value = value;
        node.left = left;
        node.middle = middle;
        return node;
    }

    private static IAST variable(String name) {
        return node(4, name, null, null, null);
    }

    private static IAST chain(IAST... nodes) {
        // Links each node to the one after it through next and returns the first; a single node is
        // returned unlinked.
        for (int index = 0; index + 1 < nodes.length; index++) {
            nodes[index].next = nodes[index + 1];
        }
        return nodes[0];
    }

    /** function sum($n): $total = 0; for($i = 0 to $n) $total = $total + $i end for; return $total */
    private static IAST sumFunction() {
        IAST loopBody = node(16, null, node(55, null, null, variable("$total"), variable("$i")), null,
                variable("$total"));
        IAST loop = node(33, null, node(0, null, variable("$n"), null, null),
                chain(node(-19, null, null, null, null), loopBody),
                node(0, null, null, node(16, null, node(5, null, 0L, null, null), null, variable("$i")), null));
        IAST body = chain(node(16, null, node(5, null, 0L, null, null), null, variable("$total")), loop,
                node(84, null, null, variable("$total"), null));
        return node(12, "sum", variable("$n"), body, null);
    }

    @Test
    void everyBackendRunsAHandBuiltFunctionAlike() throws Exception {
        // Every call gets a freshly built tree and a cloned argument array, so no backend can see
        // changes another makes to them. 45 is the sum of the whole numbers below the argument 10.
        ZPEType[] arguments = {new ZPENumber(10L)};
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
        assertEquals(1, HYPR.lower(sumFunction()).argumentCount());
        assertEquals("45", HYPR.interpret(sumFunction()).invoke(environment, arguments.clone()).toString());
        assertEquals("45", HYPR.jit(sumFunction()).invoke(environment, arguments.clone()).toString());
        // With a threshold of 2 the first call still runs uncompiled and the second leaves the
        // target compiled.
        HYPRTieredCallTarget tiered = HYPR.tiered(sumFunction(), 2, new HYPRJVMCompiler());
        assertEquals("45", tiered.invoke(environment, arguments.clone()).toString());
        assertFalse(tiered.isCompiled());
        assertEquals("45", tiered.invoke(environment, arguments.clone()).toString());
        assertTrue(tiered.isCompiled());
    }

    @Test
    void numbersCompareByValueButExactlyByKind() {
        ZPENumber one = new ZPENumber(1L);
        ZPENumber oneFloating = new ZPENumber(1.0);
        // 1 and 1.0 are equal by value but not exactly equal, since one is integer and one
        // floating; 1.0 + 1.0 prints as 2.
        assertTrue(HYPRExecutionSupport.equal(one, oneFloating).getValue());
        assertFalse(HYPRExecutionSupport.exactlyEqual(one, oneFloating).getValue());
        assertEquals("2", HYPRExecutionSupport.add(oneFloating, oneFloating).toString());
    }

    @Test
    void aCopySharesNothingWithItsSource() {
        ZPEList inner = new ZPEList();
        ZPEMap source = new ZPEMap();
        source.put(new ZPEString("k"), inner);
        // Adding to the copied inner list and a new key on the copy must leave the source's map
        // and list untouched.
        ZPEMap copy = (ZPEMap) HYPRExecutionSupport.copyValue(source);
        ((ZPEList) copy.get(new ZPEString("k"))).add(new ZPENumber(1L));
        copy.put(new ZPEString("j"), inner);
        assertEquals("[k => []]", source.toString());
        assertEquals("[k => [1], j => []]", copy.toString());
    }

    @Test
    void aQueryRunsItsClausesOnlyWhenListed() {
        ZPEList numbers = new ZPEList();
        numbers.add(new ZPENumber(1L));
        numbers.add(new ZPENumber(2L));
        int[] runs = {0};
        // The filter and map clauses are given as suppliers; the filter counts each run, and its
        // first test is always true, so only the value test decides.
        ZPEExpressionQuery query = new ZPEExpressionQuery(numbers,
                () -> value -> new ZPEBoolean(++runs[0] > 0 && ((ZPENumber) value).longValue() > 1),
                () -> value -> HYPRExecutionSupport.multiply(value, value));
        // Building the query runs nothing; the element added afterwards is still seen, so asList
        // tests all three values, keeps 2 and 3 and squares them to [4, 9].
        assertEquals(0, runs[0]);
        numbers.add(new ZPENumber(3L));
        assertEquals("[4, 9]", query.asList().toString());
        assertEquals(3, runs[0]);
        assertEquals(2, query.size());
    }

    @Test
    void typeChecksAndCasts() {
        // Checking a string against 'x' fails with a message naming the expected number.
        ZPERuntimeException failure = assertThrows(ZPERuntimeException.class,
                () -> HYPRExecutionSupport.checkType(new ZPEString("a"), 'x', null));
        assertTrue(failure.getMessage().contains("expected number"), failure.getMessage());
        // By these results, 'x' parses text to a floating or integer number, 's' gives text, 'b'
        // turns 0 into false, 'l' splits text into characters, 'm' keys a list by position and 'v'
        // returns the list itself. A non-number string cast with 'x' fails, and so does a list
        // cast to 't'.
        assertEquals(new ZPENumber(12.5), HYPRExecutionSupport.cast(new ZPEString("12.5"), 'x'));
        assertEquals(new ZPENumber(12L), HYPRExecutionSupport.cast(new ZPEString("12"), 'x'));
        assertEquals(new ZPEString("42"), HYPRExecutionSupport.cast(new ZPENumber(42L), 's'));
        assertEquals(ZPEBoolean.FALSE(), HYPRExecutionSupport.cast(new ZPENumber(0L), 'b'));
        assertEquals("[a, b]", HYPRExecutionSupport.cast(new ZPEString("ab"), 'l').toString());
        ZPEList list = (ZPEList) HYPRExecutionSupport.cast(new ZPEString("ab"), 'l');
        assertEquals("[0 => a, 1 => b]", HYPRExecutionSupport.cast(list, 'm').toString());
        assertEquals(list, HYPRExecutionSupport.cast(list, 'v'));
        assertThrows(ZPERuntimeException.class, () -> HYPRExecutionSupport.cast(new ZPEString("x1"), 'x'));
        assertThrows(ZPERuntimeException.class, () -> HYPRExecutionSupport.cast(list, 't'));
    }
}
