/*
 * Checks that HYPR and the standard runtime behave alike: the shared parity cases, a runtime block
 * inside a hand-built function that must print through the given environment on both the JIT and
 * the interpreter, and runtime failures, where an unknown variable's error names it and a failed
 * assertion ends the run with ExitHalt.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRParitySuite;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEStandardRuntimeTest {
    @Test
    void hyprMatchesTheStandardRuntimeOnTheParityCases() throws Exception {
        HYPRParitySuite.runDefaultCases();
    }

    @Test
    void runtimeBlocksInsideHyprCodeRunInTheEnvironment() throws Exception {
        IAST text = node(YASSByteCodes.STRING);
        text.value = "from the block";
        IAST print = node(YASSByteCodes.PRINT);
        print.left = text;
        IAST block = node(YASSByteCodes.RUNTIME_BLOCK);
        block.left = print;
        IAST function = node(YASSByteCodes.FUNCTION);
        function.id = "run_block";
        function.left = block;

        List<String> printed = new ArrayList<>();
        // Overriding printValues captures the first printed value instead of writing it out, so
        // the test can read what each backend printed.
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment() {
            @Override
            public void printValues(ZPEType[] values) {
                printed.add(values[0].toString());
            }
        };
        // Each backend should print the string once, giving two entries.
        HYPR.jit(function).invoke(environment, new ZPEType[0]);
        HYPR.interpret(function).invoke(environment, new ZPEType[0]);
        assertEquals(List.of("from the block", "from the block"), printed);
    }

    @Test
    void runtimeErrorsNameTheirCauseAndFailedAssertionsHalt() {
        ZPERuntimeException error = assertThrows(ZPERuntimeException.class,
                () -> ZPEKit.interpret("function main()\nreturn $missing + 1\nend function", new ZPEType[0], 5));
        assertTrue(error.getMessage().contains("$missing"), error.getMessage());

        // The try around the assertion does not catch the halt: ExitHalt is expected to escape it,
        // with the assertion text at the end of its message.
        ExitHalt halt = assertThrows(ExitHalt.class, () -> ZPEKit.interpret(
                "function main()\ntry\nassert(1 > 2, \"one is not above two\")\ncatch($e)\nend try\nend function",
                new ZPEType[0], 5));
        assertTrue(halt.getMessage().endsWith("one is not above two"), halt.getMessage());
    }

    private static IAST node(byte type) {
        IAST node = new IAST();
        node.type = type;
        return node;
    }
}
