/*
 * Compiles ZPE source text and requires the portable entry point, the JIT entry point and the
 * standard interpreter to agree on what each program prints and returns. Each test then pins the
 * expected text for a language feature such as structures, records, tuples, control flow, modules
 * or operators. A few tests go past run to HYPRProgram's target cache, plan caching, compile
 * errors, collection of dropped objects and capture injection.
 */
package solnotra.zpe.hypr;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ZPE source programs compiled by ZPEKit.compile and run through the public HYPR calls.
 */
class HYPRSourceTest {
    /**
     * Runs a program on the portable and the JIT entry points and on the standard runtime. All
     * must give the same text: what the program printed, then its result, or the message that
     * halted it.
     */
    private static String run(String source) throws Exception {
        // Slots 0 and 1 hold the two HYPR backends and the last slot the standard interpreter, so
        // texts has one more slot than targets.
        HYPR.HYPRCallTarget[] targets = {HYPR.portableEntryPoint(source), HYPR.jitEntryPoint(source)};
        String[] texts = new String[targets.length + 1];
        // The console stream is saved so the finally block can put it back even when a run throws
        // something other than ExitHalt, which then leaves run.
        PrintStream console = System.out;
        for (int index = 0; index < texts.length; index++) {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Autoflush writes each print straight into the buffer.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            try {
                ZPEType result = index < targets.length
                        ? targets[index].invoke(new ZPERuntimeEnvironment(), new ZPEType[0])
                        : ZPEKit.interpret(source, new ZPEType[0], 0);
                // A null result shows as the text null after the printed output.
                texts[index] = printed + String.valueOf(result);
            } catch (ExitHalt halt) {
                // A halt is turned into text so a program that stops on an assertion can still be
                // compared across backends.
                texts[index] = printed + "halted: " + halt.getMessage();
            } finally {
                System.setOut(console);
            }
        }
        // The portable text is the reference: the JIT is compared with it first, then the standard
        // runtime.
        assertEquals(texts[0], texts[1], "The backends differ on:\n" + source);
        assertEquals(texts[0], texts[2], "The standard runtime differs on:\n" + source);
        return texts[0];
    }

    @Test
    void parityCasesGiveTheValuesTheirTextCallsFor() throws Exception {
        // One expected value per parity case, in the suite's order.
        String[] expected = {"42", "45", "6", "13", "[true, false]", "[false, true]", "yes", "no",
                "[OK, Unknown]", "two", "6", "3", "3", "[5, 7]", "[25, 4]", "[alpha, beta, gamma]", "2",
                "ZPE", "9", "2", "144", "16", "[16, 5]", "[[1, 2, 3], [9, 2, 3], [7, 2, 3]]",
                "[[a => 1, b => 2], [a => 9, b => 2], [a => 1, b => 7]]", "[4, 4]", "[42, 12.5, true, false]",
                "[fallback, false, 0, ok]", "8"};
        Field casesField = HYPRParitySuite.class.getDeclaredField("CASES");
        Field captureField = HYPRParitySuite.class.getDeclaredField("CAPTURE_CASE");
        // Both fields are private, so reflection opens them; checking the counts first makes a
        // case added without an expected value fail.
        casesField.setAccessible(true);
        captureField.setAccessible(true);
        String[] cases = (String[]) casesField.get(null);
        assertEquals(expected.length, cases.length);
        for (int index = 0; index < cases.length; index++) {
            assertEquals(expected[index], run(cases[index]), cases[index]);
        }
        assertEquals("[3, 4]", run((String) captureField.get(null)));
    }

    @Test
    void structuresConstructInheritAndKeepPrivateFields() throws Exception {
        // describe chains to the parent to give dog, animal Rex, and name_of accepts the Dog as an
        // Animal. Reading the private name fails inside try, leaving hidden, and the nested friend
        // assignment reaches the second Dog.
        assertEquals("[dog, animal Rex, Rex, hidden, Animalia, true, cat, [pet, 4]]", run("""
                structure Animal
                  private $name = ""
                  public $friend = null
                  public $tags = ["pet", 4]
                  function _construct($name)
                    this->name = $name
                  end function
                  function get_name() : string
                    return this->name
                  end function
                  function describe()
                    return "animal " & this->name
                  end function
                  static function kingdom()
                    return "Animalia"
                  end function
                end structure
                structure Dog extends Animal
                  function _construct($name)
                    super->_construct($name)
                  end function
                  function describe()
                    return "dog, " & super->describe()
                  end function
                end structure
                function name_of(Animal $a) : string
                  return $a->get_name()
                end function
                function main()
                  $d = new Dog("Rex")
                  $d->friend = new Dog("Fido")
                  $d->friend->friend = "cat"
                  $hidden = "hidden"
                  try
                    $hidden = $d->name
                  catch
                  end try
                  return [$d->describe(), name_of($d), $hidden, Animal::kingdom(), $d instanceof Animal, $d->friend->friend, $d->tags]
                end function"""));
    }

    @Test
    void errorsAreCaughtTypedParametersCheckedAndAssertionsHalt() throws Exception {
        assertEquals("caught;rejected;9\nhalted: Assertion failed on line 21: one is not more than two", run("""
                function square(number $n)
                  return $n * $n
                end function
                function main()
                  $log = ""
                  try
                    $items = [1, 2]
                    $missing = $items[5]
                    $log = $log & "no error;"
                  catch($e)
                    $log = $log & "caught;"
                  end try
                  try
                    square("four")
                  catch($e)
                    $log = $log & "rejected;"
                  end try
                  $log = $log & square(3)
                  assert($log != "", "log is empty")
                  print($log)
                  assert(1 > 2, "one is not more than two")
                  return "not reached"
                end function"""));
    }

    @Test
    void recordsTuplesAndDestructuring() throws Exception {
        // Point(3) takes the default y of 0 before x becomes 5; tuple indexes start at 0, so $t[1]
        // is seven; the destructured 1 and 2 sum to 3.
        assertEquals("[Point{x: 5, y: 0}, (7, seven), seven, 3]", run("""
                record Point(number $x, number $y = 0)
                function main()
                  $p = new Point(3)
                  $q = new Point(1, 2)
                  $p->x = 5
                  tuple $t = tuple(number, string)
                  $t = (7, "seven")
                  [$a, $b] = [$q->x, $q->y]
                  let number $sum = $a + $b
                  return [$p, $t, $t[1], $sum]
                end function"""));
    }

    @Test
    void whenLabelsAndGoto() throws Exception {
        // The when block picks the branch matching the value, or else; $i climbs through goto
        // until 5, where neither other branch applies and breakpoint lets the run continue to
        // return 5.
        assertEquals("[one, two, many, 5]", run("""
                function grade($score)
                  $letter = "?"
                  when($score)
                    is 1
                      $letter = "one"
                    is "two"
                      $letter = "two"
                    else
                      $letter = "many"
                  end when
                  return $letter
                end function
                function main()
                  $i = 0
                  again:
                  $i++
                  if($i > 9)
                    $i = 0
                  else if($i < 5)
                    goto again
                  else
                    breakpoint
                  end if
                  return [grade(1), grade("two"), grade(3), $i]
                end function"""));
    }

    @Test
    void moduleStartSeesTheTopLevelVariables() throws Exception {
        // With no main, the module's start runs and reads the top-level $greeting; area(2, 3) is 6
        // called bare and Geometry::area(1, 4) is 4 called by module name.
        assertEquals("hello 6 4", run("""
                $greeting = "hello"
                module Geometry
                  function area($w, $h)
                    return $w * $h
                  end function
                  function start()
                    return $greeting & " " & area(2, 3) & " " & Geometry::area(1, 4)
                  end function
                end module"""));
    }

    @Test
    void printWritesThroughTheEnvironment() throws Exception {
        // print joins its arguments with no separator and ends with a line break, and the null
        // return shows as null.
        assertEquals("a1[2, 3]\ntrue\nnull", run("""
                function main()
                  print("a", 1, [2, 3])
                  print(true)
                  return null
                end function"""));
    }

    /**
     * The text block's doubled backslashes reach ZPE as single ones, so $x becomes it's followed
     * by a tab and !.
     */
    @Test
    void operatorsCollectionsAndAssignmentTargets() throws Exception {
        // Worked values: $n goes 7, 6, 12, 3, 9; the ordered map lists a before b; -2 ^ 2 is -4.
        // $k drops from 10 to 7, the downward loop adds 3 + 2 + 1 and the while adds 1, giving 14.
        // Each Box construction raises Box::$made twice, --$p and ++$q give 4 and 7, and $p is not
        // above 9, so the last item is r.
        assertEquals("[9, [a => 1, b => 2], 3, [true, false, true, -4, 3, 1, 14!, -9], [2, 3], 2, true, STRING, "
                + "false, 6, 14, [[1, 2], 9], 4, 2, [[1, 2], [7, 4]], it's\t!, 4, 7, 2, r]", run("""
                /* Every operator level, the collection literals, and the targets of
                   assignments, compound assignments and increments. */
                structure Box
                  public $items = []
                  public $count = 0
                  public static $made = 0
                  function _construct()
                    Box::$made++
                    Box::$made += 1
                  end function
                end structure
                function total(...$values)
                  $sum = 0
                  for each($values as $v)
                    $sum += $v
                  end for
                  return $sum
                end function
                function main()
                  $n = 7
                  $n -= 1
                  $n *= 2
                  $n /= 4
                  $n ^= 2
                  $m = ordered ["b" => 2, "a" => 1]
                  $o = {name: "box", size: 2}
                  $o.size = 3
                  $flags = [not 1 > 2, !true, 1 < 2 && 2 < 3 || false, -2 ^ 2, 7 div 2, 7 % 3, 2 + 3 * 4 & "!", -$n]
                  $list = [1, 2, 3]
                  unset($list[0])
                  $k = 10
                  for($j = 0; $j < 3; $j++)
                    $k--
                  end for
                  for($d = 3 to 0)
                    $k += $d
                  end for
                  while(true)
                    $k++
                    break
                  end while
                  $ref = total // a function reference
                  $b = new Box()
                  $b->items = [[1, 2], [3, 4]]
                  $b->items[1] = 9
                  $b->count += 4
                  $grid = [[1, 2], [3, 4]]
                  $grid[1][0] = 7
                  $x = 1
                  if($x == 1)
                    $x = 'it\\'s' & "\\t!"
                  end if
                  [$p, $q] = [5, 6]
                  --$p
                  ++$q
                  $f = function($a) return $a + 1 end function
                  return [$n, $m, $o.size, $flags, $list, count($list), empty([]), type("s"), is_set($missing),
                    $ref(1, 2, 3), $k, $b->items, $b->count, Box::$made, $grid, $x, $p, $q, $f(1), "q" if $p > 9 else "r"]
                end function"""));
    }

    @Test
    void parametersServeAsLoopVariables() throws Exception {
        // count_up(2) steps while $n rises from 2 to 5, giving 3; in sum(7) the to loop adds the
        // values below 3 to make 3, yet $i reads 7 after the loop, as the expected [3, 7] shows.
        assertEquals("[3, [3, 7]]", run("""
                function count_up($n)
                  $steps = 0
                  for($k = 0; $n < 5; $n++)
                    $steps++
                  end for
                  return $steps
                end function
                function sum($i)
                  $s = 0
                  for($i = 0 to 3)
                    $s += $i
                  end for
                  return [$s, $i]
                end function
                function main()
                  return [count_up(2), sum(7)]
                end function"""));
    }

    @Test
    void aRecursiveIntegerFunctionKeepsItsReturnCheck() throws Exception {
        // down(3) recurses to down(1), which returns the number 1 although the return type is
        // string; the failed check is caught in main.
        assertEquals("rejected", run("""
                function down(number $n) : string
                  if($n < 2)
                    return 1
                  end if
                  return down($n - 1)
                end function
                function main()
                  try
                    return down(3)
                  catch($e)
                    return "rejected"
                  end try
                end function"""));
    }

    @Test
    void aNegativeIndexOfAnEmptyListIsOutOfRange() {
        // Writing at -1 in an empty list must raise rather than run on; the preemptive ten-second
        // limit fails the test if any of the three runs hangs.
        assertEquals("out of range", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("""
                function main()
                  $a = []
                  try
                    $a[-1] = 5
                  catch($e)
                    return "out of range"
                  end try
                  return $a
                end function""")));
    }

    @Test
    void anAssertionInAMethodHaltsTheProgram() throws Exception {
        String structure = """
                structure Check
                  function run()
                    assert(false, "method")
                  end function
                  static function check()
                    assert(false, "static")
                  end function
                end structure
                """;
        assertEquals("halted: Assertion failed on line 3: method", run(structure + """
                function main()
                  try
                    $c = new Check()
                    $c->run()
                  catch($e)
                    return "caught"
                  end try
                end function"""));
        assertEquals("halted: Assertion failed on line 6: static", run(structure + """
                function main()
                  try
                    Check::check()
                  catch($e)
                    return "caught"
                  end try
                end function"""));
    }

    @Test
    void anObjectThatTheProgramDropsIsNotKept() throws Exception {
        HYPRProgram program = new HYPRProgram(ZPEKit.compile("""
                structure Box
                  public $size = 1
                end structure
                function make()
                  return new Box()
                end function"""), HYPRInterpretedCallTarget::new);
        // Only a weak reference holds the returned Box, so once the program itself drops it,
        // collection can clear the reference.
        WeakReference<ZPEType> box = new WeakReference<>(
                program.entry("make").invoke(new ZPERuntimeEnvironment(), new ZPEType[0]));
        // Requests collection up to 50 times with short pauses, stopping as soon as the reference
        // is cleared.
        for (int attempt = 0; attempt < 50 && box.get() != null; attempt++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(box.get());
    }

    @Test
    void emptyProgramRunsToUndefined() throws Exception {
        // A program of only a comment returns undefined on all three runs.
        assertEquals("undefined", run("// nothing to run\n"));
    }

    @Test
    void textThatDoesNotParseNamesItsLine() {
        CompileException error = assertThrows(CompileException.class,
                () -> ZPEKit.compile("function main()\n$x = 1\n$y = (2 +\nend function"));
        // Offset 33 counts characters from 0: the first line and its break are 16, the second 7
        // and the third 10, so end starts at 33.
        assertEquals("Unexpected `end` on line 4 at source offset 33.", error.getMessage());
    }

    @Test
    void jitNamesTheFunctionItCannotFind() {
        // No function named missing exists in the source, so the JIT fails naming it in backticks.
        HYPR.HYPRUnsupportedNodeException error = assertThrows(HYPR.HYPRUnsupportedNodeException.class,
                () -> HYPR.jit("function main()\nreturn 1\nend function", "missing"));
        assertTrue(error.getMessage().contains("`missing`"), error.getMessage());
    }

    @Test
    void refreshedProgramSeesAChangedFunction() throws Exception {
        HYPRProgram program = new HYPRProgram(ZPEKit.compile("function f()\nreturn 1\nend function"),
                HYPRInterpretedCallTarget::new);
        // The first call caches one target for f; invalidating it empties the cache, and after
        // refresh the next call runs the changed body.
        assertEquals("1", String.valueOf(program.entry("f").invoke(new ZPERuntimeEnvironment(), new ZPEType[0])));
        assertEquals(1, program.cachedTargetCount());
        program.invalidateTarget("f");
        assertEquals(0, program.cachedTargetCount());
        program.refresh(ZPEKit.compile("function f()\nreturn 2\nend function"));
        assertEquals("2", String.valueOf(program.entry("f").invoke(new ZPERuntimeEnvironment(), new ZPEType[0])));
        program.invalidateTargets();
        assertEquals(0, program.cachedTargetCount());
    }

    @Test
    void cacheablePlansLeaveOutClosuresAndAreReused() throws Exception {
        IAST program = ZPEKit.compile("""
                $base = 40
                function make()
                  return ($a) => $a + 1
                end function
                function main()
                  return make()($base + 1)
                end function""");
        Map<String, HYPR.HYPRExecutionPlan> plans = HYPR.lowerCacheablePlans(program);
        // make returns a closure, so its plan is left out and only main and the top-level plan
        // remain; running with those plans still gives 40 + 1 + 1 = 42.
        assertEquals("[main, $hypr_top_level]", plans.keySet().toString());
        assertEquals("42", String.valueOf(HYPR.jitEntryPoint(program, plans)
                .invoke(new ZPERuntimeEnvironment(), new ZPEType[0])));
    }

    @Test
    void requiresRuntimeGlobalsLooksForSystem() throws Exception {
        // The lookup matches the name's case: SYSTEM() needs runtime globals, system() does not.
        assertTrue(HYPR.requiresRuntimeGlobals(HYPR.lowerCacheablePlans(
                ZPEKit.compile("function main()\nreturn SYSTEM()\nend function"))));
        assertFalse(HYPR.requiresRuntimeGlobals(HYPR.lowerCacheablePlans(
                ZPEKit.compile("function main()\nreturn system()\nend function"))));
    }

    @Test
    void invokeWithCapturesFeedsACapture() throws Exception {
        HYPR.HYPRCallTarget target = HYPR.jit("function f()\nreturn $outer + 1\nend function", "f");
        // f never sets $outer, so the capture map supplies 41 and f returns 42.
        assertEquals("42", String.valueOf(HYPR.invokeWithCaptures(target, new ZPERuntimeEnvironment(),
                new ZPEType[0], Map.of("$outer", new ZPENumber(41L)))));
    }
}
