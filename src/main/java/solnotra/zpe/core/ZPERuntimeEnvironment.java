/*
 * Provides the services a running program calls back into: text output, assertions, breakpoints,
 * the predefined functions, module functions and objects or functions from binary plugins. The
 * permission level is fixed at construction and the plugin registry lives as long as the
 * environment, so both are shared by every runtime it creates. invokePredefinedFunction dispatches
 * first on its fixed switch of names, then to a plugin function of that name, then to a module
 * function when the name holds '~' after its first character, and otherwise raises an error naming
 * the function. executeHYPRBlock builds a new ZPEStandardRuntime without a program for each block,
 * so a block's variables do not outlive that call.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.plugins.ZPEBinaryPluginRegistry;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Path;

/**
 * The environment a program runs in: its permission level, its output, the predefined and module
 * functions, and the services HYPR calls back into.
 */
public class ZPERuntimeEnvironment {
    /**
     * Compared with a native method's required level before the method runs; the no-argument
     * constructor gives 0.
     */
    private final int permissionLevel;
    /**
     * One registry serves object creation, plugin loading and the fallback of
     * invokePredefinedFunction, so a loaded plugin's functions become callable by plain name.
     */
    private final ZPEBinaryPluginRegistry binaryPlugins = new ZPEBinaryPluginRegistry();

    public ZPERuntimeEnvironment() {
        this(0);
    }

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Writes the values' text, one after another, to standard output, then a line end.
     */
    public void printValues(ZPEType[] values) throws ZPEException, InternalException {
        StringBuilder text = new StringBuilder();
        for (ZPEType value : values) {
            // Each value contributes its toString text with no separator between values, and a
            // null value appends "null".
            text.append(value);
        }
        System.out.println(text);
    }

    /**
     * A failed assertion ends the run with its message and line.
     */
    public void handleHYPRAssertion(boolean passed, String message, int line) throws ExitHalt {
        if (!passed) {
            throw new ExitHalt("Assertion failed on line " + line + ": " + message);
        }
    }

    /**
     * No debugger is attached to a plain environment, so the program goes on past a breakpoint.
     */
    public void handleHYPRBreakpoint() throws ExitHalt {
    }

    /**
     * An object type registered with this environment by name, else null.
     */
    public ZPEObject createRegisteredObject(String name) {
        return binaryPlugins.createObject(name, 0);
    }

    /**
     * Loads the binary plugin at path and registers its object types and functions here.
     */
    public void loadBinaryPlugin(Path path) throws ZPERuntimeException {
        binaryPlugins.load(path);
    }

    public void executeHYPRBlock(IAST block) throws InternalException, ExitHalt, BreakPointHalt {
        // The new runtime has no declarations and fresh globals, and its runBlock rejects a break
        // or goto left over at the block's end.
        new ZPEStandardRuntime(this, null).runBlock(block);
    }

    public ZPEType invokeModuleFunction(String module, String function, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        // This is the only module function known here; any other pair raises an error naming it as
        // module::function.
        if ("Math".equals(module) && "random_number".equals(function)) {
            return new MathModule.random_number_Command().call(arguments, this);
        }
        throw new ZPERuntimeException("Unknown module function `" + module + "::" + function + "`.");
    }

    /**
     * The predefined functions, by name. An unknown name is an error that names it.
     */
    public ZPEType invokePredefinedFunction(String name, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        switch (name) {
            case "floor":
                return new ZPENumber(Math.floor(number(name, args, 1)));
            case "absolute_value":
                return new ZPENumber(Math.abs(number(name, args, 1)));
            case "square_root":
                return new ZPENumber(Math.sqrt(number(name, args, 1)));
            case "cube_root":
                return new ZPENumber(Math.cbrt(number(name, args, 1)));
            case "log":
                return new ZPENumber(Math.log(number(name, args, 1)));
            case "ceiling":
                return new ZPENumber(Math.ceil(number(name, args, 1)));
            case "sine":
                return new ZPENumber(Math.sin(number(name, args, 1)));
            case "cosine":
                return new ZPENumber(Math.cos(number(name, args, 1)));
            case "tangent":
                return new ZPENumber(Math.tan(number(name, args, 1)));
            case "round":
                if (args.length == 2 && args[1] instanceof ZPENumber) {
                    // The second argument gives the decimal places: round(3.14159, 2) has scale
                    // 100, Math.round(314.159) is 314, and 314 / 100 gives 3.14; a negative count
                    // such as -2 turns 1234 into 1200.
                    double scale = Math.pow(10, ((ZPENumber) args[1]).intValue());
                    // The first argument goes in a one-element array so that number checks it
                    // alone for being a number.
                    return new ZPENumber(Math.round(number(name, new ZPEType[]{args[0]}, 1) * scale) / scale);
                }
                // Reached with one argument, or with a second argument that is not a number; in
                // that second case number sees two arguments and raises a count error.
                return new ZPENumber(Math.round(number(name, args, 1)));
            case "type":
                arguments(name, args, 1);
                return new ZPEString(ZPEHelperFunctions.getTypeString(args[0]).toUpperCase());
            case "empty":
                arguments(name, args, 1);
                if (args[0] instanceof ZPEList) {
                    return new ZPEBoolean(((ZPEList) args[0]).isEmpty());
                }
                if (args[0] instanceof ZPEMap) {
                    return new ZPEBoolean(((ZPEMap) args[0]).isEmpty());
                }
                // Values other than lists and maps are empty when null or when their text is
                // empty.
                return new ZPEBoolean(args[0] == null || args[0].toString().isEmpty());
            case "count":
            // count and list_get_length are two names for the same length rule.
            case "list_get_length":
                arguments(name, args, 1);
                if (args[0] instanceof ZPEList) {
                    return new ZPENumber(((ZPEList) args[0]).size());
                }
                if (args[0] instanceof ZPEMap) {
                    return new ZPENumber(((ZPEMap) args[0]).size());
                }
                if (args[0] instanceof ZPEString) {
                    // A string's count is its length in UTF-16 code units.
                    return new ZPENumber(args[0].toString().length());
                }
                if (args[0] instanceof ZPEExpressionQuery) {
                    return new ZPENumber(((ZPEExpressionQuery) args[0]).size());
                }
                throw new ZPERuntimeException(name + " requires a list, map, string, or query.");
            case "string_get_length":
                arguments(name, args, 1);
                return new ZPENumber(args[0].toString().length());
            case "string_to_lowercase":
                arguments(name, args, 1);
                return new ZPEString(args[0].toString().toLowerCase());
            case "string_to_uppercase":
                arguments(name, args, 1);
                // A null argument gives the number 0 instead of text.
                return args[0] == null ? new ZPENumber(0) : new ZPEString(args[0].toString().toUpperCase());
            case "string_starts_with":
                arguments(name, args, 2);
                return new ZPEBoolean(args[0].toString().startsWith(args[1].toString()));
            case "string_ends_with":
                arguments(name, args, 2);
                return new ZPEBoolean(args[0].toString().endsWith(args[1].toString()));
            case "string_contains":
                // Every search value must occur: ("hello", "he", "lo") gives true, while ("hello",
                // "he", "x") returns false as soon as "x" is tested.
                if (args.length < 2) {
                    throw new ZPERuntimeException("string_contains requires text and at least one search value.");
                }
                for (int index = 1; index < args.length; index++) {
                    if (!args[0].toString().contains(args[index].toString())) {
                        return ZPEBoolean.FALSE();
                    }
                }
                return ZPEBoolean.TRUE();
            case "string_trim":
                // With a second argument, any character of that text is stripped from both ends:
                // ("--ab-", "-") moves start from 0 to 2 and end from 5 to 4, giving "ab"; text
                // made only of those characters gives empty text, since end stops at start.
                if (args.length == 2) {
                    String characters = args[1].toString();
                    String text = args[0].toString();
                    int start = 0;
                    int end = text.length();
                    while (start < end && characters.indexOf(text.charAt(start)) >= 0) {
                        start++;
                    }
                    while (end > start && characters.indexOf(text.charAt(end - 1)) >= 0) {
                        end--;
                    }
                    return new ZPEString(text.substring(start, end));
                }
                arguments(name, args, 1);
                // With one argument, String.trim removes leading and trailing characters up to
                // U+0020.
                return new ZPEString(args[0].toString().trim());
            case "string_compare":
                arguments(name, args, 2);
                // signum reduces String.compareTo's difference to -1, 0 or 1.
                return new ZPENumber(Integer.signum(args[0].toString().compareTo(args[1].toString())));
            case "list_set_at_index":
                arguments(name, args, 3);
                ZPEOperators.setIndex(args[0], args[1], args[2]);
                // The changed list itself is returned.
                return args[0];
            case "list_add_element":
                arguments(name, args, 2);
                list(name, args[0]).add(args[1]);
                return args[0];
            case "list_slice": {
                if (args.length < 2 || args.length > 3 || !(args[1] instanceof ZPENumber)) {
                    throw new ZPERuntimeException("list_slice requires a list, offset, and optional length.");
                }
                ZPEList source = list(name, args[0]);
                int offset = index(args[1]);
                // Without a length the slice runs to the end: five items and offset 2 give length
                // 3, items 2 to 4; an out-of-range offset or length makes subList throw
                // IndexOutOfBoundsException.
                int length = args.length == 3 ? index(args[2]) : source.size() - offset;
                ZPEList slice = new ZPEList();
                // subList is a view, so its items are copied into a new list; the elements
                // themselves are the same objects as in the source.
                slice.addAll(source.subList(offset, offset + length));
                return slice;
            }
            case "list_swap_elements": {
                arguments(name, args, 3);
                ZPEList target = list(name, args[0]);
                int first = index(args[1]);
                int second = index(args[2]);
                // The inner set returns the old second element, which the outer set stores at
                // first: [a, b, c] swapping 0 and 2 sets index 2 to a, gets back c, and sets index
                // 0 to c, giving [c, b, a].
                target.set(first, target.set(second, target.get(first)));
                return target;
            }
            case "time":
                arguments(name, args, 0);
                // Nanoseconds become rounded milliseconds; since Math.round gives a whole number,
                // multiplying by 100, flooring and dividing by 100 leaves it unchanged, so
                // 1234.567 ms yields 1235.0. System.nanoTime has an arbitrary origin, so only
                // differences between two calls mean anything.
                return new ZPENumber(Math.floor(Math.round(System.nanoTime() / 1000000.0) * 100) / 100.0d);
            default:
                // Plugin functions are tried before the module form, so a plugin may claim any
                // name the switch does not handle.
                if (binaryPlugins.hasFunction(name)) {
                    return binaryPlugins.invokeFunction(name, args);
                }
                // "Math~random_number" splits into module "Math" and function "random_number"; a
                // '~' at index 0 is not taken as a separator.
                int separator = name.indexOf('~');
                if (separator > 0) {
                    return invokeModuleFunction(name.substring(0, separator), name.substring(separator + 1), args);
                }
                throw new ZPERuntimeException("Unknown function `" + name + "`.");
        }
    }

    /**
     * Requires exactly the expected number of arguments.
     */
    private static void arguments(String name, ZPEType[] args, int expected) {
        if (args.length != expected) {
            throw new ZPERuntimeException("Function `" + name + "` expected " + expected
                    + " arguments but received " + args.length + ".");
        }
    }

    /**
     * Checks the argument count, then that the first argument is a number, and returns it as a
     * double.
     */
    private static double number(String name, ZPEType[] args, int expected) {
        arguments(name, args, expected);
        if (!(args[0] instanceof ZPENumber)) {
            throw new ZPERuntimeException("Function `" + name + "` requires a number.");
        }
        return ((ZPENumber) args[0]).doubleValue();
    }

    private static ZPEList list(String name, ZPEType value) {
        if (!(value instanceof ZPEList)) {
            throw new ZPERuntimeException("Function `" + name + "` requires a list.");
        }
        return (ZPEList) value;
    }

    /**
     * Used for list offsets, lengths and positions; a non-number fails here before the list is
     * touched.
     */
    private static int index(ZPEType value) {
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("A list index must be a number.");
        }
        return ((ZPENumber) value).intValue();
    }
}
