/*
 * Exercises a native plugin loaded from a path: reading its descriptor, driving a Counter object
 * by handle, and passing every value kind through its double_it function and back. It then uses
 * the plugin from ZPE source on both HYPR entry points and checks the errors for a missing library
 * and a surplus argument. Handles made through the runtime are released with destroy at the end of
 * the first test.
 */
package solnotra.zpe.core.plugins;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEBinaryPluginTest {
    /**
     * The test run must set zpe.sample.plugin to the sample library's path.
     */
    private static final Path SAMPLE = Path.of(System.getProperty("zpe.sample.plugin"));

    @Test
    void runtimeDrivesThePluginAndEveryValueKindCrossesBothWays() {
        ZPEJNIBinaryPluginRuntime runtime = new ZPEJNIBinaryPluginRuntime();
        // The descriptor lists the Counter object, with constructor parameter start, property
        // value and a method whose first parameter is amount, and the function double_it.
        ZPEBinaryPluginDescriptor descriptor = runtime.loadDescriptor(SAMPLE);
        ZPEBinaryObjectDescriptor counter = descriptor.objects().get(0);
        assertEquals("Counter", counter.getName());
        assertEquals("start", counter.constructorParameters().get(0).name());
        assertEquals("value", counter.properties().get(0).name());
        assertEquals("amount", counter.methods().get(0).parameters().get(0).name());
        assertEquals("double_it", descriptor.functions().get(0).name());

        long handle = runtime.create(SAMPLE, "Counter", List.of(new ZPENumber(5)));
        // Counter(5) then add(2) yields the integer 7; the property then takes and returns the
        // floating 1.25.
        assertEquals(new ZPENumber(7L), runtime.invoke(SAMPLE, handle, "Counter", "add", List.of(new ZPENumber(2))).value());
        runtime.setProperty(SAMPLE, handle, "Counter", "value", new ZPENumber(1.25));
        assertEquals(new ZPENumber(1.25), runtime.getProperty(SAMPLE, handle, "Counter", "value").value());

        ZPEMap map = new ZPEMap();
        map.put(new ZPEString("k"), new ZPENumber(2));
        // Wrapping the handle as an object lets it travel inside the list as a value.
        ZPEBinaryPluginObject object = new ZPEBinaryPluginObject(counter, handle, new ZPEBinaryPluginRegistry(), SAMPLE);
        ZPEList values = new ZPEList();
        values.addAll(Arrays.asList(new ZPENumber(3), new ZPENumber(0.75), new ZPEString("ab\"\n"), ZPEBoolean.TRUE(), map,
                null, ZPE.UNDEFINED, object));
        // double_it doubles each element: 3 to 6, 0.75 to 1.5, the string with its quote and
        // newline repeated, and the map value 2 to 4. True comes back unchanged, null and
        // undefined pass through, and the object returns as a new reference whose value 1.25
        // became 2.5.
        ZPEList doubled = (ZPEList) runtime.invokeFunction(SAMPLE, "double_it", List.of(values)).value();
        assertEquals(List.of(new ZPENumber(6L), new ZPENumber(1.5), new ZPEString("ab\"\nab\"\n"), ZPEBoolean.TRUE()),
                doubled.subList(0, 4));
        assertEquals(new ZPENumber(4L), ((ZPEMap) doubled.get(4)).get(new ZPEString("k")));
        assertNull(doubled.get(5));
        assertEquals(ZPE.UNDEFINED, doubled.get(6));
        ZPEBinaryObjectReference copy = assertInstanceOf(ZPEBinaryObjectReference.class, doubled.get(7));
        assertEquals(new ZPENumber(2.5), runtime.getProperty(SAMPLE, copy.handle(), "Counter", "value").value());

        // Passed alone, the object comes back as an object result with its own handle, again
        // holding 2.5.
        ZPEBinaryCallResult created = runtime.invokeFunction(SAMPLE, "double_it", List.of(object));
        assertTrue(created.isObject());
        assertEquals(new ZPENumber(2.5), runtime.getProperty(SAMPLE, created.handle(), "Counter", "value").value());
        // All three handles, the two doubled copies and the original, are released.
        runtime.destroy(SAMPLE, created.handle(), "Counter");
        runtime.destroy(SAMPLE, copy.handle(), "Counter");
        runtime.destroy(SAMPLE, handle, "Counter");
    }

    @Test
    void programUsesThePluginThroughBothHYPREntryPoints() throws Exception {
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
        environment.loadBinaryPlugin(SAMPLE);
        // Counter(5) plus 2 is 7, and the property update makes $c->value 8; double_it($c) gives
        // $d a value of 16, so $d->add(1) is 17, and double_it(4) is 8.
        String source = "function main() $c = new Counter(5) $c->add(2) $c->value = $c->value + 1 "
                + "$d = double_it($c) return [$c->value, double_it(4), $d->add(1)] end function";
        assertEquals("[8, 8, 17]", HYPR.jitEntryPoint(source).invoke(environment, new ZPEType[0]).toString());
        assertEquals("[8, 8, 17]", HYPR.portableEntryPoint(source).invoke(environment, new ZPEType[0]).toString());
    }

    @Test
    void missingPluginAndExtraArgumentsFail() throws Exception {
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
        Exception missing = assertThrows(ZPERuntimeException.class,
                () -> environment.loadBinaryPlugin(Path.of("no-such-plugin.so")));
        assertTrue(missing.getMessage().contains("could not be loaded"), missing.getMessage());
        environment.loadBinaryPlugin(SAMPLE);
        Exception extra = assertThrows(ZPERuntimeException.class, () -> HYPR.portableEntryPoint(
                "function main() $c = new Counter(1) return $c->add(1, 2) end function").invoke(environment, new ZPEType[0]));
        // add accepts at most one argument, so passing two fails with exactly this message.
        assertEquals("HYPR object method `add` expected at most 1 arguments but received 2.", extra.getMessage());
    }
}
