/*
 * Runs a fixed set of small ZPE programs through three engines: the standard interpreter, HYPR's
 * portable plan engine and HYPR's generated-Java entry point. It stops with an AssertionError as
 * soon as any program's result text differs between them. Each entry of CASES goes through
 * assertParity, which takes the standard interpreter's result text as the expected value. The
 * capture case goes through assertHyprParity against a literal string, so only the two HYPR
 * backends run it. Each engine call gets its own new ZPERuntimeEnvironment and an empty argument
 * array.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Executes deterministic backend parity fixtures for standard ZPE, the portable
 * HYPR plan engine, and the generated-Java HYPR path.
 */
public final class HYPRParitySuite {
    /**
     * Each entry is a complete ZPE source whose main function's return value is what gets
     * compared. Results are compared only as text, so list results must print identically, element
     * by element. The static-field case needs assignment to happen at run time: Counter::$count is
     * set to 7 and add_one then increments it, so every engine must report 8. The recursive case
     * must give fibonacci(12) = 144 on all three engines.
     */
    private static final String[] CASES = {
            // Core scalar operations and control flow.
            """
                    function main()
                    $value = 7
                    $value = $value * 6
                    return $value
                    end function""",
            """
                    function main()
                    $total = 0
                    for($i = 0 to 10)
                    $total = $total + $i
                    end for
                    return $total
                    end function""",
            """
                    function main()
                    $items = [1, 2, 3]
                    $total = 0
                    for each($items as $item)
                    $total = $total + $item
                    end for
                    return $total
                    end function""",
            """
                    function main()
                    $value = 12
                    if($value > 10)
                    $value = $value + 1
                    else
                    $value = 0
                    end if
                    return $value
                    end function""",
            """
                    function main()
                    $loose = 1 == 1.0
                    $exact = 1 === 1.0
                    return [$loose, $exact]
                    end function""",

            // Direct comparison cases that require matching backend semantics.
            """
                    function main()
                    $loose = 1 != 1.0
                    $exact = 1 !== 1.0
                    return [$loose, $exact]
                    end function""",

            // Expression and dispatch forms.
            """
                    function main()
                    $n = 12
                    return "yes" if $n > 10 else "no"
                    end function""",
            """
                    function main()
                    $n = 4
                    return $n > 10 ? "yes" : "no"
                    end function""",
            """
                    function main()
                    $status = matcher(200 => "OK"; 404 => "Missing"; else => "Unknown";)
                    return [$status(200), $status(500)]
                    end function""",
            """
                    function main()
                    $n = 2
                    return match($n) { 1 => "one"; 2 => "two"; else => "other"; }
                    end function""",

            // Loop statement forms.
            """
                    function main()
                    $i = 0
                    $total = 0
                    while($i < 4)
                    $total += $i
                    $i++
                    end while
                    return $total
                    end function""",
            """
                    function main()
                    $i = 0
                    do
                    $i++
                    loop while($i < 3)
                    return $i
                    end function""",
            """
                    function main()
                    $i = 0
                    loop until($i >= 3):
                    $i++
                    end loop
                    return $i
                    end function""",

            // Functions, optional parameters, and call/return behaviour.
            """
                    function add($a, $b = 2)
                    return $a + $b
                    end function
                    function main()
                    return [add(3), add(3, 4)]
                    end function""",

            // Collection mutation must preserve interpreter value semantics.
            """
                    function main()
                    $items = [10, 20, 30]
                    $items[1] += 5
                    $values = ["a" => 1, "b" => 2]
                    $values["b"] = 4
                    return [$items[1], $values["b"]]
                    end function""",

            // Query expressions.
            """
                    function main()
                    $words = ["alpha", "beta", "gamma"]
                    $matches = from $word in $words where string_contains($word, "a") select $word
                    return $matches.to_list()
                    end function""",

            // Iteration over maps and strings.
            """
                    function main()
                    $items = ["a" => 1, "b" => 2]
                    $count = 0
                    for each($items as $key)
                    $count++
                    end for
                    return $count
                    end function""",
            """
                    function main()
                    $text = "ZPE"
                    $result = ""
                    for each($text as $letter)
                    $result = $result & $letter
                    end for
                    return $result
                    end function""",

            // Iterating over a LINQ-style query.
            """
                    function main()
                    $numbers = [1, 2, 3, 4]
                    $query = from $number in $numbers where $number > 1 select $number
                    $total = 0
                    for each($query as $number)
                    $total += $number
                    end for
                    return $total
                    end function""",

            // Live reads of earlier global mutations.
            """
                    function main()
                    $value = 1
                    function read_value()
                    return $value
                    end function
                    $value = 2
                    return read_value()
                    end function""",

            // Recursive function calls.
            """
                    function fibonacci(number $n) : number
                    if($n <= 1)
                    return $n
                    end if
                    return fibonacci($n - 1) + fibonacci($n - 2)
                    end function
                    function main()
                    return fibonacci(12)
                    end function""",

            // Anonymous functions and lambdas.
            """
                    function main()
                    return function($a)return $a * $a end function (4)
                    end function""",
            """
                    function main()
                    $square = ($a) => $a * $a
                    return [$square(4), (($a) => $a + 1)(4)]
                    end function""",

            // Function call argument boundaries must preserve interpreter copy semantics.
            """
                    function change_first($items)
                    $items[0] = 7
                    return $items
                    end function
                    function main()
                    $original = [1, 2, 3]
                    $copy = $original
                    $copy[0] = 9
                    $changed = change_first($original)
                    return [$original, $copy, $changed]
                    end function""",
            """
                    function change_map($items)
                    $items["b"] = 7
                    return $items
                    end function
                    function main()
                    $original = ["a" => 1, "b" => 2]
                    $copy = $original
                    $copy["a"] = 9
                    $changed = change_map($original)
                    return [$original, $copy, $changed]
                    end function""",

            // Repeated calls to the same function.
            """
                    function count_range()
                    $count = 0
                    for($index = 0 to 4)
                    $count++
                    end for
                    return $count
                    end function
                    function main()
                    return [count_range(), count_range()]
                    end function""",

            // Casts and null coalescing.
            """
                    function main()
                    return [cast(42, string), cast("12.5", number), cast(1, boolean), cast(0, boolean)]
                    end function""",
            """
                    function main()
                    return [null ?? "fallback", false ?? "wrong", 0 ?? 9, "ok" ?? "wrong"]
                    end function""",

            // Static fields are runtime state, not compile-time constants.
            """
                    public structure Counter
                    public static number $count = 1
                    public static function add_one()
                    $count++
                    end function
                    end structure
                    function main()
                    Counter::$count = 7
                    Counter::add_one()
                    return Counter::$count
                    end function"""
    };

    // The capture case is executed by both HYPR backends against a fixed expected text rather
    // than compared with standard ZPE. The query is lazy: its where clause reads $minimum as it
    // is when the query is listed (2, after the later assignment), not as it was when the query
    // was built.
    private static final String CAPTURE_CASE = """
function main()
$minimum = 1
$numbers = [1, 2, 3, 4]
$query = from $number in $numbers where $number > $minimum select $number
$minimum = 2
return $query.to_list()
end function""";

    private HYPRParitySuite() {
    }

    /**
     * The success line is reached only if no case threw.
     */
    public static void main(String[] args) throws Exception {
        runDefaultCases();
        // CASES.length + 1 counts the capture case, which is held outside the array; with the 29
        // sources shown, the message reports 30 cases.
        System.out.println("HYPR parity suite passed: " + (CASES.length + 1) + " cases.");
    }

    /**
     * Returns normally only when every case matched, so callers can run the same fixtures without
     * the console message.
     */
    public static void runDefaultCases() throws Exception {
        // Cases run in array order, and the first AssertionError ends the loop. The capture case
        // therefore runs only after all standard cases have matched.
        for (String source : CASES) {
            assertParity(source);
        }
        // The capture case is checked against a fixed expected string. $minimum is 2 when the
        // query is listed, so only the values 3 and 4 are kept.
        assertHyprParity(CAPTURE_CASE, "[3, 4]");
    }

    /**
     * Compares each HYPR backend's String.valueOf result with the given literal. A null result
     * becomes the text "null", so it fails the check instead of throwing a NullPointerException.
     * The standard interpreter is not consulted here.
     */
    private static void assertHyprParity(String source, String expected) throws Exception {
        ZPEType portable = HYPR
                .portableEntryPoint(source)
                .invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
        // The generated-Java path runs the same source separately from the portable run, so each
        // result reflects one backend alone.
        ZPEType generated = HYPR.jitEntryPoint(source).invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
        // A mismatch from either backend is enough to fail, and the message shows both results so
        // it is clear which one diverged.
        if (!expected.equals(String.valueOf(portable)) || !expected.equals(String.valueOf(generated))) {
            throw new AssertionError("HYPR capture mismatch for:\n" + source
                    + "\nexpected: " + expected
                    + "\nportable: " + portable
                    + "\ngenerated: " + generated);
        }
    }

    /**
     * The standard interpreter's text is the reference, and the portable and generated backends
     * must each reproduce it exactly. Because the comparison is by string form, two results that
     * print the same count as matching even if their runtime types differ.
     */
    public static void assertParity(String source) throws Exception {
        ZPEType standard = ZPEKit.interpret(source, new ZPEType[0], 5);
        ZPEType portable = HYPR
                .portableEntryPoint(source)
                .invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
        ZPEType generated = HYPR.jitEntryPoint(source).invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);

        // String.valueOf turns a null result from any engine into the text "null", so it is
        // compared like any other value rather than raising an exception.
        String expected = String.valueOf(standard);
        String portableText = String.valueOf(portable);
        String generatedText = String.valueOf(generated);
        // The error lists all three texts, showing whether one backend or both departed from the
        // standard result.
        if (!expected.equals(portableText) || !expected.equals(generatedText)) {
            throw new AssertionError("HYPR backend mismatch for:\n"
                    + source
                    + "\nstandard: " + expected
                    + "\nportable: " + portableText
                    + "\ngenerated: " + generatedText);
        }
    }
}
