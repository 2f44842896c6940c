/*
 * Runs one compiled program by walking its IAST: the constructor fills the maps of functions,
 * structures, records and static fields from the program's index before anything runs, and run
 * then executes the top-level statements in the globals scope and calls the entry point.
 * Statements report control flow as returned signals instead of exceptions: null to go on, BREAK,
 * a Return or a Goto; execute resolves a goto within its own chain, loops absorb BREAK, and finish
 * turns what is left into a value or an error. Expressions go through evaluate; a call looks first
 * at nested functions along the scope chain, then at program functions, and last at the
 * environment. Objects carry their structure's name as id, which drives method lookup along the
 * extends chain and the visibility checks against the running method's owner held in each Scope.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The standard runtime: a tree-walking interpreter of the IAST that ZPEKit.compile builds (see
 * shared/language.md). It holds one program's functions (nested and module functions included),
 * structures, records and static fields, and runs them by the value rules that HYPR follows too.
 *
 * <p>Each call has a scope of its own. A closure's scope reads and writes the variables of the
 * scope it was made in; a nested function's scope reads those of its enclosing function, and any
 * other function's those of the top level, but keeps what it assigns. Assigning a variable, or
 * passing an argument to a named function, copies lists, maps and numbers.</p>
 */
final class ZPEStandardRuntime {
    /** A break leaving its loop. A return and a goto travel as Return and Goto. */
    private static final Object BREAK = new Object();

    /**
     * Receives printing, assertions, breakpoints, predefined and module calls, and the creation of
     * registered objects.
     */
    private final ZPERuntimeEnvironment environment;
    /**
     * One namespace by id for top-level, nested and module functions; a later declaration with the
     * same id replaces an earlier one.
     */
    private final Map<String, IAST> functions = new HashMap<>();
    private final Map<String, IAST> structures = new HashMap<>();
    /**
     * Record declarations by id; constructRecord reads the field chain from a declaration's value.
     */
    private final Map<String, IAST> records = new HashMap<>();
    /** Static fields by "Structure~$name". */
    private final Map<String, ZPEVariable> statics = new HashMap<>();
    /**
     * Null for a program without an index, as for a runtime block.
     */
    private final IAST statements;
    private final IAST entryPoint;
    /** The variables that the top-level statements (or a runtime block) set. */
    private final Scope globals = new Scope(null, false, null, null, null);

    /**
     * A null program (as for a runtime block) has no declarations.
     */
    ZPEStandardRuntime(ZPERuntimeEnvironment environment, IAST program) {
        this.environment = environment;
        // Without an index every map stays empty and run does nothing.
        CompiledProgramIndex index = program == null ? null : program.getCompiledProgramIndex();
        statements = index == null ? null : index.executableStatements();
        entryPoint = index == null ? null : index.entryPoint();
        if (index != null) {
            index.functions().values().forEach(this::collectFunction);
            index.structures().values().forEach(this::collectStructure);
            records.putAll(index.records());
            for (IAST module : index.modules().values()) {
                // Module bodies are walked for declarations, which then share the maps of the main
                // program.
                collect(module.left);
            }
        }
    }

    /**
     * Runs the top-level statements, then main (else start) with the arguments. The result is that
     * function's, else the top level's.
     */
    ZPEType run(ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        // Stays UNDEFINED when there are neither top-level statements nor an entry point.
        ZPEType result = ZPE.UNDEFINED;
        if (statements != null) {
            // finish rejects a break or an unresolved goto at the top level and unwraps a
            // top-level return.
            result = finish(execute(statements, globals), "the top level");
        }
        if (entryPoint != null) {
            // The entry point is a prepared call with the globals as parent, so its arguments are
            // copied and missing ones take defaults; its result replaces the top level's.
            result = invoke(entryPoint, globals, false, true, arguments, null, null);
        }
        return result;
    }

    /**
     * Runs a runtime block's statements (node -20, its left chain) as top-level statements.
     */
    void runBlock(IAST block) throws ExitHalt, BreakPointHalt {
        // The block's statements run in this runtime's globals.
        finish(execute(block.left, globals), "a runtime block");
    }

    // Declarations ------------------------------------------------------------------------------

    /**
     * Functions, structures and records found in a module body, outside function bodies.
     */
    private void collect(IAST node) {
        // Declarations are taken from the chain and from anything nested in other statements, but
        // the walk does not descend into a function, structure or record, since their collectors
        // handle what lies inside.
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == FUNCTION) {
                collectFunction(current);
            } else if (current.type == STRUCTURE) {
                collectStructure(current);
            } else if (current.type == RECORD) {
                records.put(current.id, current);
            } else {
                collect(current.left);
                collect(current.middle);
                if (current.value instanceof IAST) {
                    collect((IAST) current.value);
                }
            }
        }
    }

    /**
     * A function and the functions nested in it share one namespace with the top-level ones.
     */
    private void collectFunction(IAST function) {
        functions.put(function.id, function);
        // forEachNested stops at each function it finds, and the recursive call here then collects
        // that function's own nested functions, so every depth ends up in the map.
        forEachNested(function.left, this::collectFunction);
    }

    private void collectStructure(IAST structure) {
        structures.put(structure.id, structure);
        for (IAST member = members(structure); member != null; member = member.next) {
            // Only a static field with a variable name and an initial value is registered, under
            // "Structure~" plus the name; its constant is made once here and shared by every use,
            // and a static field without a value stays unknown to staticField.
            if (member.type == STATIC_FIELD && member.middle != null && member.middle.type == VARIABLE && member.value instanceof IAST) {
                statics.put(structure.id + "~" + member.middle.id,
                        variable(member.middle.id, constant((IAST) member.value)));
            }
        }
    }

    /**
     * The named function declarations in a body, outside the functions nested in it.
     */
    private static void forEachNested(IAST node, Consumer<IAST> action) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == FUNCTION) {
                // Anonymous functions are skipped; they become values only when evaluated.
                if (current.id != null && !current.id.isEmpty()) {
                    action.accept(current);
                }
            } else {
                // Recursion reaches functions nested inside other statements, such as the body of
                // an if.
                forEachNested(current.left, action);
                forEachNested(current.middle, action);
                if (current.value instanceof IAST) {
                    forEachNested((IAST) current.value, action);
                }
            }
        }
    }

    private static IAST members(IAST structure) {
        // A structure's members chain is its value when that is a node, else its left.
        return structure == null ? null : structure.value instanceof IAST ? (IAST) structure.value : structure.left;
    }

    /**
     * A field or static field starts from a constant: a number, text, boolean, null, undefined, or
     * a new list or map of constants.
     */
    private static ZPEType constant(IAST value) {
        IAST current = value;
        // Wrapping CONDITIONAL nodes are peeled off to reach the literal inside.
        while (current != null && current.type == CONDITIONAL && current.value instanceof IAST) {
            current = (IAST) current.value;
        }
        if (current == null || current.type == NULL) {
            // A missing value or a null literal starts the field as null.
            return null;
        }
        switch (current.type) {
            case INTEGER:
            case DOUBLE:
                return new ZPENumber((Number) current.value);
            case BOOLEAN:
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(current.value)));
            case STRING:
                return new ZPEString(String.valueOf(current.value));
            case UNDEFINED:
                return ZPE.UNDEFINED;
            case LIST:
            case MAP:
                ZPEList items = new ZPEList();
                // Each item is itself converted by constant, so nested lists and maps of constants
                // are allowed.
                for (IAST item = current.value instanceof IAST ? (IAST) current.value : null; item != null;
                     item = item.next) {
                    items.add(constant(item));
                }
                if (current.type == LIST) {
                    return items;
                }
                // A map literal with a middle node becomes an ordered map. Items alternate key and
                // value; with five items the pairs are (0,1) and (2,3), and the trailing item 4 is
                // dropped.
                ZPEMap map = current.middle == null ? new ZPEMap() : new ZPEOrderedMap();
                for (int index = 0; index + 1 < items.size(); index += 2) {
                    map.put(items.get(index), items.get(index + 1));
                }
                return map;
            default:
                // A variable, call or operator as a field's start value is rejected here, when the
                // structure is collected.
                throw new ZPERuntimeException("A structure field must start from a constant, not "
                        + new YASSByteCodes().symbolToString(current.type) + ".");
        }
    }

    // Statements --------------------------------------------------------------------------------

    /**
     * Runs a chain of statements. A goto whose label stands in this chain goes on from there;
     * any other signal ends the chain and is handed up.
     */
    private Object execute(IAST first, Scope scope) throws ExitHalt, BreakPointHalt {
        IAST current = first;
        while (current != null) {
            Object signal = statement(current, scope);
            if (signal instanceof Goto) {
                // The label is searched only from the start of this chain; if it is absent the
                // Goto is returned, and an enclosing execute searches its own chain. A label
                // earlier in the chain makes a loop.
                IAST target = first;
                while (target != null && !((Goto) signal).label.equals(target.label)) {
                    target = target.next;
                }
                if (target != null) {
                    // Execution resumes at the label node, which itself does nothing, and then
                    // goes on to the nodes after it.
                    current = target;
                    continue;
                }
            }
            if (signal != null) {
                return signal;
            }
            current = current.next;
        }
        return null;
    }

    private Object statement(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        switch (node.type) {
            case ASSIGN:
                assignment(node, scope);
                return null;
            case LET:
                declare(node, (IAST) node.value, scope);
                return null;
            case DESTRUCTURE:
                destructure(node, scope);
                return null;
            case ADD_ASSIGN:
            case SUBTRACT_ASSIGN:
            case MULTIPLY_ASSIGN:
            case DIVIDE_ASSIGN:
            case POWER_ASSIGN:
                compoundAssignment(node, scope);
                return null;
            case POST_INCREMENT:
            case PRE_INCREMENT:
            case POST_DECREMENT:
            case PRE_DECREMENT:
                // Used as statements, the pre and post forms act alike since no result is kept;
                // codes below POST_DECREMENT add 1, the others subtract 1, and only a plain
                // variable name is updated.
                assign(scope, node.left.id, ZPEOperators.arithmetic(node.type < POST_DECREMENT ? ADD : SUBTRACT,
                        read(scope, node.left.id), new ZPENumber(1L)));
                return null;
            case UNSET:
                unset(node, scope);
                return null;
            case IF:
                return conditional(node, scope);
            case WHILE:
                // A BREAK from the body ends the loop with null; a Return or an unresolved Goto
                // leaves the loop and is passed up.
                while (truthy(node.value, scope)) {
                    Object signal = execute(node.left, scope);
                    if (signal != null) {
                        return signal == BREAK ? null : signal;
                    }
                }
                return null;
            case DO_WHILE:
                // The body runs once before the condition is first tested.
                do {
                    Object signal = execute(node.left, scope);
                    if (signal != null) {
                        return signal == BREAK ? null : signal;
                    }
                } while (truthy(node.value, scope));
                return null;
            case LOOP_UNTIL:
                // Runs while the condition is false, testing before each pass, so a condition
                // already true means no pass.
                while (!truthy(node.value, scope)) {
                    Object signal = execute(node.left, scope);
                    if (signal != null) {
                        return signal == BREAK ? null : signal;
                    }
                }
                return null;
            case FOR:
                // The initialiser runs once in the current scope; the body starts at the node
                // after node.left, and the update in node.middle.value runs after each completed
                // pass, so a break also skips it.
                statement(node.middle.left, scope);
                while (truthy(node.value, scope)) {
                    Object signal = execute(node.left == null ? null : node.left.next, scope);
                    if (signal != null) {
                        return signal == BREAK ? null : signal;
                    }
                    statement((IAST) node.middle.value, scope);
                }
                return null;
            case FOR_TO:
                return countedLoop(node, scope);
            case FOR_EACH:
                return eachLoop(node, scope);
            case WHEN:
                return when(node, scope);
            case TRY:
                return attempt(node, scope);
            case YASSByteCodes.BREAK:
                return BREAK;
            case RETURN: {
                // A bare return gives UNDEFINED; at the top level scope.function is null, so
                // checkReturn accepts anything.
                ZPEType value = node.left == null ? ZPE.UNDEFINED : evaluate(node.left, scope);
                checkReturn(scope.function, value);
                return new Return(value);
            }
            case PRINT: {
                List<ZPEType> values = new ArrayList<>();
                for (IAST value = node.left; value != null; value = value.next) {
                    values.add(evaluate(value, scope));
                }
                try {
                    // Print failures are rethrown as runtime errors so that a try can catch them.
                    environment.printValues(values.toArray(new ZPEType[0]));
                } catch (ZPEException | InternalException failure) {
                    throw new ZPERuntimeException(failure.getMessage());
                }
                return null;
            }
            case ASSERT:
                // The message comes from node.left's value and the line number from node.middle's
                // value when it is a Number, else 0.
                environment.handleHYPRAssertion(truthy(node.value, scope),
                        node.left == null ? "" : String.valueOf(node.left.value),
                        node.middle != null && node.middle.value instanceof Number
                                ? ((Number) node.middle.value).intValue() : 0);
                return null;
            case BREAKPOINT:
                environment.handleHYPRBreakpoint();
                return null;
            case GOTO:
                return new Goto(node.id);
            case RUNTIME_BLOCK:
                // A runtime block inside a program runs in the current scope, and its signals pass
                // up as the scope's own.
                return execute(node.left, scope);
            case LABEL:
            case FUNCTION:
                // Reaching a label or a function declaration does nothing; functions were
                // collected beforehand, and nested ones are registered when their enclosing call
                // starts.
                return null;
            default:
                // Any other node is an expression statement whose value is discarded.
                evaluate(node, scope);
                return null;
        }
    }

    private void assignment(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        IAST target = node.middle;
        // A property target assigns the value as evaluated, without copying it.
        if (target.type == PROPERTY_CHAIN) {
            ZPEType receiver = evaluate(target.middle, scope);
            setProperty(receiver, propertyName(((IAST) target.value).id), evaluate((IAST) node.value, scope), scope);
        } else if (target.type == INDEX) {
            ZPEType container = evaluate(target.left, scope);
            ZPEType index = evaluate((IAST) target.value, scope);
            ZPEOperators.setIndex(container, index, evaluate((IAST) node.value, scope));
        } else if (target.id.contains("~")) {
            assign(scope, target.id, evaluate((IAST) node.value, scope));
        } else if (node.left != null && node.left.type == TYPE) {
            declare(node, (IAST) node.value, scope);
        } else {
            // A plain assignment goes through assign's scope rules and copies a value read
            // straight from a variable.
            assign(scope, target.id, copyIfVariable((IAST) node.value, evaluate((IAST) node.value, scope)));
        }
    }

    /**
     * A let, or a declaration with a type: a variable of the current scope, whose type is checked
     * here, at the declaration, as HYPR checks it.
     */
    private void declare(IAST node, IAST valueNode, Scope scope) throws ExitHalt, BreakPointHalt {
        String name = node.middle.id;
        // The value is copied when read straight from a variable, as in a plain assignment.
        ZPEType value = copyIfVariable(valueNode, evaluate(valueNode, scope));
        byte type = node.left == null || node.left.type != TYPE ? (byte) 'v' : ((Number) node.left.value).byteValue();
        if (!matchesType(value, type, node.left == null ? null : node.left.id)) {
            throw new ZPERuntimeException("The declaration of " + name + " expects "
                    + (node.left.id == null || node.left.id.isEmpty() ? new YASSByteCodes().symbolToString(type)
                    : node.left.id) + " but received " + ZPEHelperFunctions.getTypeString(value) + ".");
        }
        // The variable is always put in the current scope, hiding any variable of that name in
        // enclosing scopes, whereas assign would update an enclosing one.
        scope.variables.put(name, variable(name, value));
    }

    /**
     * Assigning straight from a variable copies the value.
     */
    private static ZPEType copyIfVariable(IAST valueNode, ZPEType value) {
        IAST direct = valueNode;
        // Peeling parentheses and conditional wrappers means $b = ($a) still copies, while $b = $a
        // + 0 does not, because the node is then an ADD.
        while (direct != null && (direct.type == CONDITIONAL || direct.type == PARENTHESES)
                && direct.value instanceof IAST) {
            direct = (IAST) direct.value;
        }
        return direct != null && direct.type == VARIABLE ? copy(value) : value;
    }

    private static ZPEType copy(ZPEType value) {
        // Only core types are copied; an object or any other value is shared between both names.
        return value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value;
    }

    private void destructure(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        ZPEType value = evaluate((IAST) node.value, scope);
        // Lists, maps and queries are Iterable here; anything else is rejected.
        if (!(value instanceof Iterable)) {
            throw new ZPERuntimeException("Destructuring needs a list, map or query, not "
                    + ZPEHelperFunctions.getTypeString(value) + ".");
        }
        List<ZPEType> items = new ArrayList<>();
        for (Object item : (Iterable<?>) value) {
            // Each map key becomes a one-entry map of that key and its value: {a: 1, b: 2}
            // destructured into two targets gives {a: 1} and {b: 2}, in the map's iteration order.
            if (value instanceof ZPEMap) {
                ZPEMap entry = new ZPEMap();
                entry.put((ZPEType) item, ((ZPEMap) value).get((ZPEType) item));
                items.add(entry);
            } else {
                items.add((ZPEType) item);
            }
        }
        int index = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            // Fewer items than targets is an error, raised after the earlier targets were already
            // assigned; surplus items are ignored.
            if (index == items.size()) {
                throw new ZPERuntimeException("Not enough elements in destructuring assignment.");
            }
            assign(scope, target.id, items.get(index++));
        }
    }

    private void compoundAssignment(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        // Maps each compound form to its operator; any code other than add, subtract, multiply or
        // divide is taken as POWER.
        byte operator = node.type == ADD_ASSIGN ? ADD : node.type == SUBTRACT_ASSIGN ? SUBTRACT : node.type == MULTIPLY_ASSIGN ? MULTIPLY
                : node.type == DIVIDE_ASSIGN ? DIVIDE : POWER;
        IAST target = node.left;
        // Container and index are evaluated once and used for both the read and the write.
        if (target.type == INDEX) {
            ZPEType container = evaluate(target.left, scope);
            ZPEType index = evaluate((IAST) target.value, scope);
            ZPEType current = ZPEOperators.getIndex(container, index);
            // operate is used so that += with text joins text, as + does.
            ZPEOperators.setIndex(container, index, operate(operator, current, evaluate((IAST) node.value, scope), scope));
        } else if (target.type == PROPERTY_CHAIN) {
            ZPEType receiver = evaluate(target.left, scope);
            String name = propertyName(((IAST) target.value).id);
            ZPEType current = getProperty(receiver, name, scope);
            setProperty(receiver, name, operate(operator, current, evaluate((IAST) node.value, scope), scope), scope);
        } else {
            // read throws when the variable does not exist, so a compound assignment needs an
            // existing variable.
            ZPEType current = read(scope, target.id);
            assign(scope, target.id, operate(operator, current, evaluate((IAST) node.value, scope), scope));
        }
    }

    private void unset(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        IAST target = node.left;
        if (target.type == VARIABLE) {
            // unset stores UNDEFINED instead of removing the variable, so is_set then reports
            // false.
            assign(scope, target.id, ZPE.UNDEFINED);
        } else if (target.type == INDEX) {
            ZPEOperators.unsetIndex(evaluate(target.left, scope), evaluate((IAST) target.value, scope));
        } else {
            throw new ZPERuntimeException("unset needs a variable or an indexed collection.");
        }
    }

    private Object conditional(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        if (truthy(node.value, scope)) {
            return execute(node.left, scope);
        }
        // Else-if branches are tried in order; an ELSE returns at once, so branches after it are
        // never tested.
        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            if (branch.type == ELSE) {
                return execute(branch.left, scope);
            }
            if (branch.type == ELSE_IF && truthy(branch.value, scope)) {
                return execute(branch.left, scope);
            }
        }
        return null;
    }

    /**
     * for($i = a to b): b is exclusive, and the loop counts down when a > b. The loop variable
     * belongs to the loop: afterwards the name means what it meant before.
     */
    private Object countedLoop(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        IAST initialiser = node.middle.left;
        String name = initialiser.middle.id;
        // Only the current scope's own variable of that name is saved, to be put back afterwards.
        ZPEVariable outer = scope.variables.get(name);
        ZPEVariable counter = variable(name, copyIfVariable((IAST) initialiser.value,
                evaluate((IAST) initialiser.value, scope)));
        scope.variables.put(name, counter);
        try {
            // The limit is evaluated once, before the first pass.
            ZPEType limit = evaluate((IAST) ((IAST) node.value).value, scope);
            // The direction is fixed once from the start value: 0 to 3 counts up through 0, 1, 2;
            // 5 to 2 counts down through 5, 4, 3; 3 to 3 takes the downward branch and makes no
            // pass.
            boolean ascending = ZPEOperators.compare(LESS_THAN, counter.getValue(), limit).getValue();
            while (ZPEOperators.compare(ascending ? LESS_THAN : GREATER_THAN, counter.getValue(), limit).getValue()) {
                // As in FOR, the body starts at the node after node.left.
                Object signal = execute(node.left == null ? null : node.left.next, scope);
                if (signal != null) {
                    return signal == BREAK ? null : signal;
                }
                counter.setValue(ZPEOperators.arithmetic(ascending ? ADD : SUBTRACT, counter.getValue(),
                        new ZPENumber(1L)));
            }
            return null;
        } finally {
            if (outer == null) {
                scope.variables.remove(name);
            } else {
                scope.variables.put(name, outer);
            }
        }
    }

    /**
     * for each over a list (read as it changes), the keys of a map (as they were at the start),
     * the characters of a string, or a query's results.
     */
    private Object eachLoop(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        ZPEType source = evaluate(node.left.left, scope);
        // The loop variable's name is the middle node's value when set, else its id.
        String name = node.left.middle.value == null ? node.left.middle.id : String.valueOf(node.left.middle.value);
        ZPEType items = source;
        if (source instanceof ZPEMap) {
            ZPEList keys = new ZPEList();
            // Map keys are copied at the start, so keys added or removed during the loop do not
            // change the passes.
            keys.addAll(((ZPEMap) source).keySet());
            items = keys;
        } else if (source instanceof ZPEExpressionQuery) {
            items = ((ZPEExpressionQuery) source).asList();
        } else if (!(source instanceof ZPEList || source instanceof ZPEString)) {
            throw new ZPERuntimeException("for each needs a list, map, string or query, not "
                    + ZPEHelperFunctions.getTypeString(source) + ".");
        }
        // A list's size is read before each pass, so items appended by the body are visited too.
        for (int index = 0; items instanceof ZPEList ? index < ((ZPEList) items).size()
                : index < items.toString().length(); index++) {
            // The element is bound without copying, in the current scope, and the variable keeps
            // its last value after the loop.
            scope.variables.put(name, variable(name, items instanceof ZPEList ? ((ZPEList) items).get(index)
                    : new ZPEString(String.valueOf(items.toString().charAt(index)))));
            Object signal = execute(node.middle, scope);
            if (signal != null) {
                return signal == BREAK ? null : signal;
            }
        }
        return null;
    }

    /**
     * when compares the variable's text with the text of each case's constant.
     */
    private Object when(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        // The subject goes through text, so an object with an _output method is compared by that
        // method's text.
        String subject = text(read(scope, node.id), scope);
        for (IAST branch = (IAST) node.value; branch != null; branch = branch.next) {
            if (subject.equals(String.valueOf(branch.value))) {
                return execute(branch.left, scope);
            }
        }
        // Without a matching case the node's middle chain runs as the default; with none, nothing
        // runs.
        return execute(node.middle, scope);
    }

    /**
     * A runtime error (or an index out of range) in the try body runs the catch body, with the
     * catch variable holding an ExceptionObject of the error's message. A halt is not caught.
     */
    private Object attempt(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        try {
            return execute(node.left, scope);
        } catch (ZPERuntimeException | IndexOutOfBoundsException error) {
            String name = node.value == null ? "" : String.valueOf(node.value);
            // An error with no message is reported by its class name, such as
            // IndexOutOfBoundsException.
            String message = error.getMessage() == null || error.getMessage().isEmpty()
                    ? error.getClass().getSimpleName() : error.getMessage();
            if (!name.isEmpty()) {
                scope.variables.put(name, variable(name, new ExceptionObject(environment, null, message)));
            }
            Object signal = execute(node.middle, scope);
            // After the catch body the variable is set to UNDEFINED in the current scope instead
            // of being removed.
            if (!name.isEmpty()) {
                scope.variables.put(name, variable(name, ZPE.UNDEFINED));
            }
            return signal;
        }
    }

    private ZPEType finish(Object signal, String where) {
        if (signal == BREAK) {
            throw new ZPERuntimeException("break stands outside a loop in " + where + ".");
        }
        if (signal instanceof Goto) {
            throw new ZPERuntimeException("The label `" + ((Goto) signal).label + "` of a goto does not exist in "
                    + where + ".");
        }
        // Any other signal is a Return, whose value becomes the result.
        return signal == null ? ZPE.UNDEFINED : ((Return) signal).value;
    }

    // Expressions -------------------------------------------------------------------------------

    private ZPEType evaluate(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        switch (node.type) {
            case CONDITIONAL:
                // With BRANCHES, only the chosen side is evaluated: node.left.left when true,
                // node.left.middle when false.
                if (node.left != null && node.left.type == BRANCHES) {
                    return evaluate(truthy(node.value, scope) ? node.left.left : node.left.middle, scope);
                }
                ZPEType value = evaluate((IAST) node.value, scope);
                // With FALLBACK, a null or UNDEFINED value is replaced by the fallback expression,
                // which is evaluated only then.
                if (node.left != null && node.left.type == FALLBACK && (value == null || value instanceof Undefined)) {
                    return evaluate(node.left.left, scope);
                }
                return value;
            case INTEGER:
            case DOUBLE:
                return new ZPENumber((Number) node.value);
            case BOOLEAN:
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)));
            case STRING:
                return new ZPEString(String.valueOf(node.value));
            case NULL:
                return null;
            case UNDEFINED:
                return ZPE.UNDEFINED;
            case VARIABLE:
                return read(scope, node.id);
            case PARENTHESES:
                return evaluate((IAST) node.value, scope);
            case ADD:
            case SUBTRACT:
            case MULTIPLY:
            case DIVIDE:
            case MODULO:
            case POWER:
            case FLOOR_DIVIDE:
            case CONCATENATE:
                // Arithmetic goes through operate so that + with text joins text.
                return operate(node.type, evaluate(node.left, scope), evaluate(node.middle, scope), scope);
            case EQUAL:
                return new ZPEBoolean(ZPEOperators.equal(evaluate(node.left, scope), evaluate(node.middle, scope)));
            case NOT_EQUAL:
                return new ZPEBoolean(!ZPEOperators.equal(evaluate(node.left, scope), evaluate(node.middle, scope)));
            case EXACTLY_EQUAL:
                return new ZPEBoolean(ZPEOperators.exactlyEqual(evaluate(node.left, scope), evaluate(node.middle, scope)));
            case EXACTLY_NOT_EQUAL:
                return new ZPEBoolean(!ZPEOperators.exactlyEqual(evaluate(node.left, scope), evaluate(node.middle, scope)));
            case GREATER_THAN:
            case LESS_THAN:
            case GREATER_THAN_OR_EQUAL:
            case LESS_THAN_OR_EQUAL:
                return ZPEOperators.compare(node.type, evaluate(node.left, scope), evaluate(node.middle, scope));
            case AND:
                // Java's && and || short-circuit, so the right side runs only when it decides the
                // result, which is always a boolean.
                return new ZPEBoolean(truthy(node.left, scope) && truthy(node.middle, scope));
            case OR:
                return new ZPEBoolean(truthy(node.left, scope) || truthy(node.middle, scope));
            case NOT:
                return new ZPEBoolean(!truthy(node.value, scope));
            case NEGATIVE:
                return ZPEOperators.negate(evaluate((IAST) node.value, scope));
            case OBJECT_LITERAL: {
                ZPEObject object = new ZPEObject("");
                for (IAST field = (IAST) node.value; field != null; field = field.next) {
                    // Literal fields are public and of mixed type, and the object's empty id
                    // matches no structure.
                    object.setProperty(field.id, evaluate((IAST) field.value, scope), (byte) 2, TYPE_MIXED);
                }
                return object;
            }
            case LIST: {
                ZPEList list = new ZPEList();
                for (IAST item = (IAST) node.value; item != null; item = item.next) {
                    list.add(evaluate(item, scope));
                }
                return list;
            }
            case MAP: {
                ZPEMap map = node.middle == null ? new ZPEMap() : new ZPEOrderedMap();
                // Items alternate key and value; a final key without a value is an error before
                // the step of two is taken.
                for (IAST key = (IAST) node.value; key != null; key = key.next.next) {
                    if (key.next == null) {
                        throw new ZPERuntimeException("A map literal has a key without a value.");
                    }
                    map.put(evaluate(key, scope), evaluate(key.next, scope));
                }
                return map;
            }
            case INDEX:
                return ZPEOperators.getIndex(evaluate(node.left, scope), evaluate((IAST) node.value, scope));
            case DOT:
                return dot(node, scope);
            case PROPERTY_CHAIN:
                return propertyChain(node, scope);
            case NEW:
                return construct(node.id, arguments(node.value, scope), scope);
            case CALL:
                return callFunction(node.id, arguments(node.value, scope), scope);
            case SCOPE_RESOLUTION:
                // The owner name is node.id; the member name and its arguments come from
                // node.left.
                return callScoped(node.id, node.left.id, arguments(node.left.value, scope), scope);
            case LAMBDA_CALL: {
                ZPEType callee = evaluate(node.left, scope);
                ZPEType[] arguments = arguments(node.value, scope);
                // A function value goes through call with this scope as caller; any other callable
                // gets the environment and the arguments.
                if (callee instanceof ZPEFunctionValue) {
                    return call((ZPEFunctionValue) callee, arguments, scope);
                }
                if (callee instanceof ZPECallable) {
                    return ((ZPECallable) callee).invoke(environment, arguments);
                }
                throw new ZPERuntimeException("Only a function can be called, not "
                        + ZPEHelperFunctions.getTypeString(callee) + ".");
            }
            case FUNCTION:
                // Function expressions and arrows become closures over the current scope.
                return new ZPEFunctionValue(this, node, scope, true);
            case ARROW:
                return new ZPEFunctionValue(this, arrowFunction(node), scope, true);
            case FUNCTION_NAME:
                return functionReference(node.id, scope);
            case THIS:
                // Outside any method and any function called from one, there is no receiver.
                if (scope.receiver == null) {
                    throw new ZPERuntimeException("`" + node.id + "` is used outside an object method.");
                }
                return scope.receiver;
            case CAST:
                return ZPEHelperFunctions.typeCast(evaluate(node.left, scope), node.middle.type);
            case QUERY:
                return query(node, scope);
            case TYPE_OF:
                return new ZPEString(ZPEHelperFunctions.getTypeString(evaluate((IAST) node.value, scope)).toUpperCase());
            case INSTANCE_OF: {
                ZPEType object = evaluate(node.left, scope);
                // Only objects can be instances; any other value gives false.
                return new ZPEBoolean(object instanceof ZPEObject && isInstance((ZPEObject) object, node.id));
            }
            case TUPLE:
                return tuple(node, scope);
            case COUNT:
                // count and empty expressions reuse the environment's predefined functions of
                // those names.
                return environment.invokePredefinedFunction("count", new ZPEType[]{evaluate(node.left, scope)});
            case EMPTY:
                return environment.invokePredefinedFunction("empty", new ZPEType[]{evaluate(node.left, scope)});
            case IS_SET:
                return new ZPEBoolean(isSet(node.left, scope));
            case MATCH:
                return match(node, scope);
            default:
                throw new ZPERuntimeException("The standard runtime cannot run "
                        + new YASSByteCodes().symbolToString(node.type) + " at source offset " + node.programStart + ".");
        }
    }

    private boolean truthy(Object node, Scope scope) throws ExitHalt, BreakPointHalt {
        // The node is evaluated and its value converted with ZPEHelperFunctions.ToBoolean.
        return ZPEHelperFunctions.ToBoolean(evaluate((IAST) node, scope));
    }

    /**
     * + also joins text when either side is text; & always joins text. An object whose structure
     * has an _output method gives that method's text.
     */
    private ZPEType operate(byte operator, ZPEType left, ZPEType right, Scope scope) throws ExitHalt, BreakPointHalt {
        // Text is joined for & always, and for + when either side is text and not both are
        // numbers: "a" + 1 gives "a1", 1 + 2 gives 3, and a list + text is joined as text.
        if (operator == CONCATENATE || operator == ADD && !(left instanceof ZPENumber && right instanceof ZPENumber)
                && (left instanceof ZPEString || right instanceof ZPEString)) {
            return new ZPEString(text(left, scope) + text(right, scope));
        }
        return ZPEOperators.arithmetic(operator, left, right);
    }

    private String text(ZPEType value, Scope scope) throws ExitHalt, BreakPointHalt {
        // _output is used only when the object's id names a known structure whose chain declares
        // it; other values use String.valueOf, so null becomes "null".
        if (value instanceof ZPEObject && structures.containsKey(((ZPEObject) value).getId())
                && resolve(((ZPEObject) value).getId(), "_output", false) != null) {
            return String.valueOf(callMethod((ZPEObject) value, "_output", new ZPEType[0], scope));
        }
        return String.valueOf(value);
    }

    private ZPEType[] arguments(Object chain, Scope scope) throws ExitHalt, BreakPointHalt {
        List<ZPEType> values = new ArrayList<>();
        // Anything other than a node, such as null, means no arguments.
        for (IAST argument = chain instanceof IAST ? (IAST) chain : null; argument != null; argument = argument.next) {
            values.add(evaluate(argument, scope));
        }
        return values.toArray(new ZPEType[0]);
    }

    private ZPEType match(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        ZPEType subject = evaluate((IAST) node.value, scope);
        for (IAST branch = node.left; branch != null; branch = branch.next) {
            // The subject is evaluated once and the first equal branch wins; each branch's pattern
            // is evaluated only until a match is found.
            if (ZPEOperators.equal(subject, evaluate(branch.left, scope))) {
                return evaluate(branch.middle, scope);
            }
        }
        // Without a match or a default branch the result is null.
        return node.middle != null && node.middle.left != null ? evaluate(node.middle.left, scope) : null;
    }

    private boolean isSet(IAST target, Scope scope) throws ExitHalt, BreakPointHalt {
        ZPEType value;
        if (target.type == VARIABLE) {
            // A variable that does not exist counts as not set, without the "$" retry that read
            // makes.
            ZPEVariable variable = find(scope, target.id);
            value = variable == null ? null : variable.getValue();
        } else if (target.type == INDEX) {
            return ZPEOperators.isIndexSet(evaluate(target.left, scope), evaluate((IAST) target.value, scope));
        } else if (target.type == PROPERTY_CHAIN) {
            // A property chain is evaluated in full, so a missing object or field still raises its
            // error.
            value = evaluate(target, scope);
        } else {
            throw new ZPERuntimeException("is_set needs a variable, an index or a property.");
        }
        return value != null && !(value instanceof Undefined);
    }

    /**
     * tuple(types) makes an empty tuple; ($t = (a, b)) fills the tuple that $t holds.
     */
    private ZPEType tuple(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        if (node.left != null) {
            List<Byte> types = new ArrayList<>();
            // The new tuple's slots take the type codes of the type nodes, in order.
            for (IAST type = node.left; type != null; type = type.next) {
                types.add(type.type);
            }
            byte[] codes = new byte[types.size()];
            for (int index = 0; index < codes.length; index++) {
                codes[index] = types.get(index);
            }
            return new ZPETuple(codes);
        }
        // The filling form needs an existing variable that already holds a tuple.
        ZPEType target = read(scope, node.id);
        if (!(target instanceof ZPETuple)) {
            throw new ZPERuntimeException("Only a tuple can take a tuple's values, not "
                    + ZPEHelperFunctions.getTypeString(target) + ".");
        }
        int index = 0;
        // Values go into positions 0, 1, 2 and so on, in the order written.
        for (IAST value = node.middle; value != null; value = value.next) {
            ((ZPETuple) target).setValue(evaluate(value, scope), index++);
        }
        return target;
    }

    /**
     * A query is lazy: its where and select clauses run, as closures over this scope, each time
     * it is listed, counted or iterated.
     */
    private ZPEType query(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        ZPEType source = evaluate(node.left, scope);
        if (!(source instanceof Iterable)) {
            throw new ZPERuntimeException("The source of a query must be a list, map or query, not "
                    + ZPEHelperFunctions.getTypeString(source) + ".");
        }
        // The where clause comes from the middle node and the select clause from the value node,
        // both turned into one-parameter closures over this scope.
        ZPEFunctionValue where = node.middle == null ? null : new ZPEFunctionValue(this, arrowFunction(node.middle), scope, true);
        ZPEFunctionValue select = new ZPEFunctionValue(this, arrowFunction((IAST) node.value), scope, true);
        // The callbacks pass a null caller, which closures do not use; each listing of the query
        // calls them again and sees the scope's variables as they are then.
        return new ZPEExpressionQuery((Iterable<?>) source,
                where == null ? null : () -> value -> call(where, new ZPEType[]{value}, null),
                () -> value -> call(select, new ZPEType[]{value}, null));
    }

    /**
     * ($a) => e as a function of one parameter that returns e.
     */
    private static IAST arrowFunction(IAST arrow) {
        // The function has an empty id, so it counts as anonymous, one parameter named by the
        // arrow's id, and a body that is a single return of the arrow's expression; as a closure
        // it must receive exactly one argument.
        IAST function = new IAST();
        function.type = FUNCTION;
        function.id = "";
        IAST parameter = new IAST();
        parameter.type = VARIABLE;
        parameter.id = arrow.id;
        function.value = parameter;
        IAST result = new IAST();
        result.type = RETURN;
        result.left = (IAST) arrow.value;
        function.left = result;
        return function;
    }

    // Variables ---------------------------------------------------------------------------------

    private ZPEType read(Scope scope, String name) {
        // Names holding '~' refer to static fields.
        if (name.contains("~")) {
            return staticField(name).getValue();
        }
        ZPEVariable variable = find(scope, name);
        // A name without "$" falls back to the "$" form, so reading x finds $x.
        if (variable == null && !name.startsWith("$")) {
            variable = find(scope, "$" + name);
        }
        if (variable == null) {
            throw new ZPERuntimeException("The variable " + name + " is not defined.");
        }
        return variable.getValue();
    }

    private static ZPEVariable find(Scope scope, String name) {
        // Reads follow every parent, whether or not a scope writes through.
        for (Scope current = scope; current != null; current = current.parent) {
            ZPEVariable variable = current.variables.get(name);
            if (variable != null) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Sets a variable of this scope, or of an enclosing scope that a closure writes through to;
     * else makes it a variable of this scope.
     */
    private void assign(Scope scope, String name, ZPEType value) {
        if (name.contains("~")) {
            staticField(name).setValue(value);
            return;
        }
        // The search moves to the parent only while the current scope writes through: a closure's
        // scope updates the scope it was made in, but a named function's scope stops at itself, so
        // assigning there makes a local even when a global of that name exists.
        for (Scope current = scope; current != null; current = current.writesThrough ? current.parent : null) {
            ZPEVariable variable = current.variables.get(name);
            if (variable != null) {
                variable.setValue(value);
                return;
            }
        }
        // A new variable goes in the scope the assignment started from.
        scope.variables.put(name, variable(name, value));
    }

    private ZPEVariable staticField(String name) {
        ZPEVariable field = statics.get(name);
        if (field == null) {
            // The message writes the name with "::" in place of "~".
            throw new ZPERuntimeException("The static field " + name.replace("~", "::") + " does not exist.");
        }
        return field;
    }

    private static ZPEVariable variable(String name, ZPEType value) {
        // Runtime variables are public and of mixed type, so after a declaration's check any value
        // may be stored.
        return new ZPEVariable(name, value, (byte) 2, TYPE_MIXED, null);
    }

    // Functions ---------------------------------------------------------------------------------

    private ZPEType callFunction(String name, ZPEType[] arguments, Scope scope) throws ExitHalt, BreakPointHalt {
        // lastIndexOf splits "a~b~f" into owner "a~b" and member "f".
        int separator = name.lastIndexOf('~');
        if (separator > 0) {
            return callScoped(name.substring(0, separator), name.substring(separator + 1), arguments, scope);
        }
        // Nested function values are looked up from the nearest scope outward.
        for (Scope current = scope; current != null; current = current.parent) {
            ZPEFunctionValue nested = current.functions.get(name);
            if (nested != null) {
                return call(nested, arguments, scope);
            }
        }
        IAST function = functions.get(name);
        if (function != null) {
            // A program function runs with the globals as parent, not the caller's scope, but
            // inherits the caller's receiver and owner, so $this and access checks behave as in
            // the caller.
            return invoke(function, globals, false, true, arguments, scope.receiver, scope.owner);
        }
        // The environment comes last, so a program function named like a predefined one takes
        // precedence.
        return environment.invokePredefinedFunction(name, arguments);
    }

    /**
     * Name::member(arguments): a module's function (modules share the function namespace), else a
     * structure's static method, else a module of the runtime.
     */
    private ZPEType callScoped(String owner, String member, ZPEType[] arguments, Scope scope)
            throws ExitHalt, BreakPointHalt {
        // Only the member name is looked up here, so Anything::f calls the program function f
        // whatever the owner names.
        IAST function = functions.get(member);
        if (function != null) {
            return invoke(function, globals, false, true, arguments, scope.receiver, scope.owner);
        }
        if (structures.containsKey(structureName(owner))) {
            return callStatic(owner, member, arguments, scope);
        }
        return environment.invokeModuleFunction(owner, member, arguments);
    }

    private ZPEType functionReference(String name, Scope scope) {
        for (Scope current = scope; current != null; current = current.parent) {
            // A nested function is returned as the value made when its enclosing call started.
            if (current.functions.containsKey(name)) {
                return current.functions.get(name);
            }
        }
        if (!functions.containsKey(name)) {
            throw new ZPERuntimeException("Function `" + name + "` is not defined.");
        }
        // A named function's value is not a closure; its parent is the globals.
        return new ZPEFunctionValue(this, functions.get(name), globals, false);
    }

    /**
     * Calls a function value: a closure with exactly its arguments, in a scope that writes
     * through to the one it was made in; a named function as a program function.
     */
    ZPEType call(ZPEFunctionValue function, ZPEType[] arguments, Scope caller) throws ExitHalt, BreakPointHalt {
        // A closure runs as an unprepared call that writes through to its captured scope: the
        // argument count must match exactly, nothing is copied, defaults are never needed, and
        // receiver and owner come from where it was made.
        if (function.closure) {
            return invoke(function.function, function.scope, true, false, arguments,
                    function.scope.receiver, function.scope.owner);
        }
        // A named function value is a prepared call that takes the receiver and owner of its
        // caller, if there is one.
        return invoke(function.function, function.scope, false, true, arguments,
                caller == null ? null : caller.receiver, caller == null ? null : caller.owner);
    }

    /**
     * Runs a function in a new scope. A prepared call (a program function) copies its arguments,
     * takes at most its parameters and fills the missing ones from their defaults; any other call
     * takes exactly its parameters, uncopied. A variadic parameter takes the rest of the arguments
     * as one list.
     */
    private ZPEType invoke(IAST function, Scope parent, boolean writesThrough, boolean prepared, ZPEType[] supplied,
                           ZPEObject receiver, String owner) throws ExitHalt, BreakPointHalt {
        Scope scope = new Scope(parent, writesThrough, receiver, owner, function);
        List<IAST> parameters = new ArrayList<>();
        int variadic = -1;
        for (IAST parameter = function.value instanceof IAST ? (IAST) function.value : null; parameter != null;
             parameter = parameter.next) {
            // Only the first variadic parameter counts; parameters after it are never bound.
            if (parameter.type == VARIADIC && variadic < 0) {
                variadic = parameters.size();
            }
            parameters.add(parameter);
        }
        if (variadic >= 0) {
            ZPEList rest = new ZPEList();
            // For parameters (a, rest) with rest variadic, arguments 1, 2, 3 give a = 1 and rest =
            // [2, 3]; in this form arguments are not copied and parameters before the variadic one
            // take no defaults.
            for (int index = variadic; index < supplied.length; index++) {
                rest.add(supplied[index]);
            }
            for (int index = 0; index < variadic; index++) {
                if (index >= supplied.length) {
                    throw new ZPERuntimeException(describe(function, true) + " is missing argument `"
                            + parameterName(parameters.get(index)) + "`.");
                }
                scope.variables.put(parameterName(parameters.get(index)),
                        variable(parameterName(parameters.get(index)), supplied[index]));
            }
            scope.variables.put(parameters.get(variadic).id, variable(parameters.get(variadic).id, rest));
        } else {
            // A prepared call allows fewer arguments than parameters, leaving defaults to fill the
            // gap; any other call needs exactly as many.
            if (prepared ? supplied.length > parameters.size() : supplied.length != parameters.size()) {
                throw new ZPERuntimeException(describe(function, true) + " expected " + (prepared ? "at most " : "")
                        + parameters.size() + " arguments but received " + supplied.length + ".");
            }
            for (int index = 0; index < parameters.size(); index++) {
                IAST parameter = parameters.get(index);
                String name = parameterName(parameter);
                ZPEType value;
                if (index < supplied.length) {
                    value = prepared ? copy(supplied[index]) : supplied[index];
                } else if (parameter.type == ASSIGN && parameter.value instanceof IAST) {
                    // A default is evaluated in the new scope, so it can use the parameters bound
                    // before it.
                    value = evaluate((IAST) parameter.value, scope);
                } else {
                    throw new ZPERuntimeException(describe(function, true) + " is missing argument `" + name + "`.");
                }
                scope.variables.put(name, variable(name, value));
            }
        }
        // Types are checked once all parameters are bound, defaults included; only parameters
        // declared with an assignment and a type node are checked.
        for (IAST parameter : parameters) {
            if (parameter.type == ASSIGN && parameter.left != null && parameter.left.type == TYPE
                    && !matchesType(scope.variables.get(parameter.middle.id).getValue(),
                    ((Number) parameter.left.value).byteValue(), parameter.left.id)) {
                throw new ZPERuntimeException("Incorrect type passed for parameter `" + parameter.middle.id + "` in "
                        + describe(function, false));
            }
        }
        // Nested functions are registered in this call's scope before the body runs, as
        // non-closure values that read this call's variables but keep what they assign.
        forEachNested(function.left, nested -> scope.functions.put(nested.id, new ZPEFunctionValue(this, nested, scope, false)));
        // A Return gives the result, falling off the end gives UNDEFINED, and a stray break or
        // goto is an error naming the function.
        return finish(execute(function.left, scope), describe(function, false));
    }

    private static String parameterName(IAST parameter) {
        // A parameter with a default is an assignment whose middle holds the name.
        return parameter.type == ASSIGN ? parameter.middle.id : parameter.id;
    }

    private static String describe(IAST function, boolean capital) {
        return function.id == null || function.id.isEmpty() ? (capital ? "An anonymous function" : "anonymous function")
                : (capital ? "Function `" : "function `") + function.id + "`";
    }

    /**
     * A return value must have one of the function's return types, if it declares any.
     */
    private void checkReturn(IAST function, ZPEType value) {
        byte[] types = function == null ? null : function.getReturnTypes();
        if (types == null || types.length == 0) {
            return;
        }
        String[] objectTypes = function.getReturnObjectTypes();
        for (byte type : types) {
            // The object type code '}' with names passes when the value is an instance of any one
            // of them.
            if (type == '}' && objectTypes.length > 0) {
                for (String objectType : objectTypes) {
                    if (matchesType(value, type, objectType)) {
                        return;
                    }
                }
            } else if (matchesType(value, type, null)) {
                return;
            }
        }
        throw new ZPERuntimeException(describe(function, true) + " returned " + ZPEHelperFunctions.getTypeString(value)
                + ", which is not among its return types.");
    }

    /**
     * A value matches a type code; an object type also needs an object of that structure or of one
     * that extends it.
     */
    private boolean matchesType(ZPEType value, byte type, String objectType) {
        // checkType decides first; for the object code with a name, the value must also be an
        // instance of that structure or a subclass.
        return ZPEHelperFunctions.checkType(value, type) && (type != '}' || objectType == null || objectType.isEmpty()
                || value instanceof ZPEObject && isInstance((ZPEObject) value, objectType));
    }

    // Objects -----------------------------------------------------------------------------------

    private ZPEType dot(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        IAST member = (IAST) node.value;
        ZPEType target = evaluate(node.left, scope);
        // A dot member is read as a property, assigned (yielding the target itself), or else
        // called.
        if (member.type == VARIABLE) {
            return getProperty(target, propertyName(member.id), scope);
        }
        if (member.type == ASSIGN) {
            setProperty(target, propertyName(member.middle.id), evaluate((IAST) member.value, scope), scope);
            return target;
        }
        return memberCall(target, member.id, arguments(member.value, scope), scope, false);
    }

    private ZPEType propertyChain(IAST node, Scope scope) throws ExitHalt, BreakPointHalt {
        // When the chain starts at super, every call in the chain resolves through callSuper.
        boolean superCall = node.middle.type == THIS && "super".equals(node.middle.id);
        ZPEType current = evaluate(node.middle, scope);
        for (IAST member = (IAST) node.value; member != null; member = member.next) {
            if (member.type == VARIABLE) {
                current = getProperty(current, propertyName(member.id), scope);
            } else if (member.type == CALL) {
                current = memberCall(current, member.id, arguments(member.value, scope), scope, superCall);
            } else if (member.type == INDEX) {
                // An index member with a left node first reads that property, then indexes its
                // value.
                if (member.left != null) {
                    current = getProperty(current, propertyName(member.left.id), scope);
                }
                current = ZPEOperators.getIndex(current, evaluate((IAST) member.value, scope));
            } else {
                throw new ZPERuntimeException("The standard runtime cannot follow "
                        + new YASSByteCodes().symbolToString(member.type) + " in a property chain.");
            }
        }
        return current;
    }

    /**
     * A member call: an object's method, else the members that lists, maps, records and queries
     * have.
     */
    private ZPEType memberCall(ZPEType target, String name, ZPEType[] arguments, Scope scope, boolean superCall)
            throws ExitHalt, BreakPointHalt {
        // Types with their own members handle any call themselves before the built-in members
        // below.
        if (target instanceof ZPEMemberType) {
            return ((ZPEMemberType) target).invokeMember(name, arguments);
        }
        if (target instanceof ZPEObject) {
            return superCall ? callSuper((ZPEObject) target, name, arguments, scope)
                    : callMethod((ZPEObject) target, name, arguments, scope);
        }
        // put or append with one argument adds to the list in place and returns the list.
        if ((name.equals("put") || name.equals("append")) && target instanceof ZPEList && arguments.length == 1) {
            ((ZPEList) target).add(arguments[0]);
            return target;
        }
        if (name.equals("get") && target instanceof ZPERecord && arguments.length == 1) {
            return ((ZPERecord) target).getField(arguments[0].toString());
        }
        // set on a record changes a field and returns the record.
        if (name.equals("set") && target instanceof ZPERecord && arguments.length == 2) {
            ((ZPERecord) target).setField(arguments[0].toString(), arguments[1]);
            return target;
        }
        // put with two arguments stores into the map in place and returns the map.
        if (name.equals("put") && target instanceof ZPEMap && arguments.length == 2) {
            ((ZPEMap) target).put(arguments[0], arguments[1]);
            return target;
        }
        // length uses the count predefined function, so it fails for a value that count does not
        // accept.
        if (name.equals("length") && arguments.length == 0) {
            return environment.invokePredefinedFunction("count", new ZPEType[]{target});
        }
        if (name.equals("to_list") && target instanceof ZPEExpressionQuery && arguments.length == 0) {
            return ((ZPEExpressionQuery) target).asList();
        }
        throw new ZPERuntimeException("A " + ZPEHelperFunctions.getTypeString(target) + " has no member function `"
                + name + "` taking " + arguments.length + " arguments.");
    }

    private ZPEType getProperty(ZPEType target, String name, Scope scope) {
        // Record fields are read without any visibility check.
        if (target instanceof ZPERecord) {
            return ((ZPERecord) target).getField(name);
        }
        if (!(target instanceof ZPEObject)) {
            throw new ZPERuntimeException("Only an object or a record has properties, not "
                    + ZPEHelperFunctions.getTypeString(target) + ".");
        }
        // Visibility is checked against the running method's owner before the value is read.
        checkField((ZPEObject) target, name, scope);
        return ((ZPEObject) target).getProperty(name);
    }

    private void setProperty(ZPEType target, String name, ZPEType value, Scope scope) {
        if (target instanceof ZPERecord) {
            ((ZPERecord) target).setField(name, value);
            return;
        }
        if (!(target instanceof ZPEObject)) {
            throw new ZPERuntimeException("Only an object or a record has properties, not "
                    + ZPEHelperFunctions.getTypeString(target) + ".");
        }
        checkField((ZPEObject) target, name, scope);
        // An existing property variable is updated in place; otherwise a new public, mixed-type
        // property is added.
        ZPEVariable property = ((ZPEObject) target).getRawVariable(name);
        if (property != null) {
            property.setValue(value);
        } else {
            ((ZPEObject) target).setProperty(name, value, (byte) 2, TYPE_MIXED);
        }
    }

    private static String propertyName(String name) {
        // A leading "$" is stripped: "$x" and "x" name the same property.
        return name.startsWith("$") ? name.substring(1) : name;
    }

    /**
     * new Name(arguments): a record, else a structure (fields from the root structure down, then
     * _construct), else an object type registered with the environment.
     */
    private ZPEType construct(String name, ZPEType[] arguments, Scope scope) throws ExitHalt, BreakPointHalt {
        // A record takes precedence over a structure of the same name.
        if (records.containsKey(name)) {
            return constructRecord(name, arguments);
        }
        String type = structureName(name);
        if (!structures.containsKey(type)) {
            ZPEObject registered = environment.createRegisteredObject(name);
            if (registered == null) {
                throw new ZPERuntimeException("Could not find structure `" + name + "`.");
            }
            // A registered object's native _construct runs when present; without one the arguments
            // are ignored.
            ZPEType constructor = registered.getProperty("_construct");
            if (constructor instanceof ZPEObjectNativeMethod) {
                callNative(registered, (ZPEObjectNativeMethod) constructor, arguments);
            }
            return registered;
        }
        ZPEObject object = new ZPEObject("");
        // Fields of the whole extends chain are set first, then placeholders for its methods.
        initialise(object, type, false);
        initialise(object, type, true);
        object.setRuntime(environment);
        // The id links the object to its structure for method lookup, instance tests and _output.
        object.setId(type);
        // The constructor runs only if the chain declares one; otherwise the arguments are
        // ignored. callMethod checks its visibility against the caller, so a private constructor
        // used outside its structure is rejected.
        if (resolve(type, "_construct", false) != null) {
            callMethod(object, "_construct", arguments, scope);
        }
        return object;
    }

    /**
     * Sets a structure's fields that have an initial value (or, with methods, a hidden placeholder
     * for each method), its parent's first.
     */
    private void initialise(ZPEObject object, String type, boolean methods) {
        String parent = parentOf(type);
        if (parent != null) {
            initialise(object, parent, methods);
        }
        for (IAST member = members(structures.get(type)); member != null; member = member.next) {
            if (methods && member.type == FUNCTION) {
                // A method's placeholder carries the method's visibility and holds UNDEFINED.
                object.setProperty(member.id, ZPE.UNDEFINED, member.getScope(), TYPE_MIXED);
            } else if (!methods && member.type == ASSIGN && member.middle != null && member.middle.type == VARIABLE
                    && member.value instanceof IAST) {
                // constant builds a new value for each object, so a list or map field is not
                // shared between objects.
                object.setProperty(propertyName(member.middle.id), constant((IAST) member.value), member.getScope(),
                        TYPE_MIXED);
            }
        }
    }

    /**
     * Every field takes its default first (a default sees the top level's variables); the arguments then
     * replace them from the first field on, and the record takes no new fields.
     */
    private ZPERecord constructRecord(String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        ZPERecord record = new ZPERecord(environment, name);
        int count = 0;
        for (IAST field = (IAST) records.get(name).value; field != null; field = field.next) {
            ZPEType initial = field.value instanceof IAST
                    ? evaluate((IAST) field.value, globals) : null;
            record.addField(field.id, ZPEHelperFunctions.createTypedVariable(field.id, initial, 2, null, field.type));
            count++;
        }
        if (arguments.length > count) {
            throw new ZPERuntimeException("Record `" + name + "` expected at most " + count
                    + " arguments but received " + arguments.length + ".");
        }
        int index = 0;
        // Arguments replace fields positionally, in declaration order.
        for (IAST field = (IAST) records.get(name).value; field != null && index < arguments.length; field = field.next) {
            record.setField(field.id, arguments[index++]);
        }
        record.lock();
        return record;
    }

    /**
     * A method of the object's structure (or of one it extends), else a native method that the
     * object holds as a property.
     */
    private ZPEType callMethod(ZPEObject object, String name, ZPEType[] arguments, Scope scope)
            throws ExitHalt, BreakPointHalt {
        // Structure methods are looked up only for objects whose id names a known structure.
        Member method = structures.containsKey(object.getId()) ? resolve(object.getId(), name, false) : null;
        if (method == null) {
            ZPEType property = object.getProperty(name);
            if (property instanceof ZPEObjectNativeMethod) {
                return callNative(object, (ZPEObjectNativeMethod) property, arguments);
            }
            throw new ZPERuntimeException("Could not find object method `" + name + "`.");
        }
        // The method runs unprepared, needing exactly its parameters, with the object as receiver
        // and the declaring structure as owner, so an inherited method keeps its own structure's
        // access rights.
        checkAccess(method.owner, name, method.node.getScope(), true, scope);
        return invoke(method.node, globals, false, false, arguments, object, method.owner);
    }

    /**
     * super->name(arguments): the method of the parent of the structure whose method is running.
     */
    private ZPEType callSuper(ZPEObject object, String name, ZPEType[] arguments, Scope scope)
            throws ExitHalt, BreakPointHalt {
        // The parent is that of the structure whose method is running, not of the object's type:
        // for C extends B extends A, a B method calling super on a C object reaches A.
        String parent = scope.owner == null ? null : parentOf(scope.owner);
        Member method = parent == null ? null : resolve(parent, name, false);
        if (method == null) {
            throw new ZPERuntimeException("No parent function " + (scope.owner == null ? "" : scope.owner + "::")
                    + name + " defined.");
        }
        checkAccess(method.owner, name, method.node.getScope(), true, scope);
        return invoke(method.node, globals, false, false, arguments, object, method.owner);
    }

    /**
     * A static method sees the static fields of its structure as variables, and writes them.
     */
    private ZPEType callStatic(String structure, String name, ZPEType[] arguments, Scope scope)
            throws ExitHalt, BreakPointHalt {
        Member method = resolve(structureName(structure), name, true);
        if (method == null) {
            throw new ZPERuntimeException("No static function " + structure + "::" + name + " defined.");
        }
        checkAccess(method.owner, name, method.node.getScope(), true, scope);
        // The static fields' shared variables are placed under their short names, so
        // "Counter~$count" is seen as $count; since the method's scope writes through to this one,
        // assigning $count updates the static field itself.
        Scope fields = new Scope(globals, false, null, method.owner, null);
        String prefix = method.owner + "~";
        for (Map.Entry<String, ZPEVariable> field : statics.entrySet()) {
            if (field.getKey().startsWith(prefix)) {
                fields.variables.put(field.getKey().substring(prefix.length()), field.getValue());
            }
        }
        // There is no receiver, so $this in a static method is an error.
        return invoke(method.node, fields, true, false, arguments, null, method.owner);
    }

    /**
     * Native methods take their arguments by parameter name and need the environment's permission
     * level to reach theirs.
     */
    private ZPEType callNative(ZPEObject object, ZPEObjectNativeMethod method, ZPEType[] supplied) throws ExitHalt {
        String[] names = method.getParameterNames();
        // Fewer arguments than parameter names are accepted; the missing names are absent from the
        // map.
        if (supplied.length > names.length) {
            throw new ZPERuntimeException("Object method `" + method.getName() + "` expected at most " + names.length
                    + " arguments but received " + supplied.length + ".");
        }
        // The environment's level must be at least the method's required level.
        if (environment.getPermissionLevel() < method.getRequiredPermissionLevel()) {
            throw new ZPERuntimeException("Object method `" + method.getName() + "` requires permission level "
                    + method.getRequiredPermissionLevel() + ".");
        }
        HashMap<String, ZPEType> arguments = new HashMap<>();
        for (int index = 0; index < supplied.length; index++) {
            arguments.put(names[index], supplied[index]);
        }
        return method.run(arguments, object);
    }

    /**
     * The last declaration of a method (or static method) in a structure, else in its ancestors.
     */
    private Member resolve(String structure, String name, boolean staticMethod) {
        Set<String> visited = new HashSet<>();
        // visited stops a cyclic extends chain; within one structure the loop keeps the last
        // match, so a later declaration wins.
        for (String current = structure; current != null && visited.add(current); current = parentOf(current)) {
            IAST found = null;
            for (IAST member = members(structures.get(current)); member != null; member = member.next) {
                if (member.type == (staticMethod ? STATIC_FUNCTION : FUNCTION) && name.equals(member.id)) {
                    found = member;
                }
            }
            if (found != null) {
                return new Member(current, found);
            }
        }
        return null;
    }

    private String parentOf(String structure) {
        IAST declaration = structures.get(structure);
        // Only a middle node of type EXTENDS names a parent.
        return declaration != null && declaration.middle != null && declaration.middle.type == EXTENDS
                ? structureName(declaration.middle.id) : null;
    }

    /**
     * "lib::Point" means Point when only Point is known.
     */
    private String structureName(String name) {
        // An exact name wins; otherwise the part after the first "::" is tried, so "lib::Point"
        // becomes "Point" when only Point is known, and stays as given when neither is.
        if (structures.containsKey(name)) {
            return name;
        }
        int separator = name.indexOf("::");
        String suffix = separator < 0 ? name : name.substring(separator + 2);
        return structures.containsKey(suffix) ? suffix : name;
    }

    private boolean isInstance(ZPEObject object, String type) {
        // The object's own instance test comes first, then the structure chain.
        return object.isInstanceOf(type) || structures.containsKey(object.getId())
                && isSubclass(object.getId(), structureName(type));
    }

    /**
     * A structure counts as its own subclass.
     */
    private boolean isSubclass(String descendant, String ancestor) {
        Set<String> visited = new HashSet<>();
        for (String current = structureName(descendant); current != null && visited.add(current);
             current = parentOf(current)) {
            if (current.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field with an initial value keeps the visibility of its last declaration.
     */
    private void checkField(ZPEObject object, String name, Scope scope) {
        Set<String> visited = new HashSet<>();
        // The search starts at the object's own structure and stops at the first structure
        // declaring the field with an initial value; a field found nowhere is not checked.
        for (String current = structures.containsKey(object.getId()) ? object.getId() : null;
             current != null && visited.add(current); current = parentOf(current)) {
            for (IAST member = members(structures.get(current)); member != null; member = member.next) {
                if (member.type == ASSIGN && member.middle != null && member.middle.type == VARIABLE
                        && member.value instanceof IAST && name.equals(propertyName(member.middle.id))) {
                    checkAccess(current, name, member.getScope(), false, scope);
                    return;
                }
            }
        }
    }

    /**
     * Public members are open to all; private ones to the methods of the structure that declares
     * them; protected ones to those of its subclasses too.
     */
    private void checkAccess(String owner, String name, byte visibility, boolean function, Scope scope) {
        String active = scope == null ? null : scope.owner;
        // Visibility 2 passes for anyone, and the declaring structure's own methods pass for any
        // visibility; visibility 0 also passes for subclasses, since isSubclass counts a structure
        // as its own.
        if (visibility == 2 || owner.equals(active) || visibility == 0 && active != null && isSubclass(active, owner)) {
            return;
        }
        // Visibility 1 is reported as private and any other failing value as protected.
        String scopeName = visibility == 1 ? "private" : "protected";
        if (name.equals("_construct")) {
            throw new ZPERuntimeException("The constructor for the object " + owner + " is " + scopeName
                    + " and cannot be accessed.");
        }
        throw new ZPERuntimeException("The " + (function ? "function " : "variable ")
                + (function || name.startsWith("$") ? name : "$" + name) + " is " + scopeName + " and cannot be accessed.");
    }

    // Frames and signals ------------------------------------------------------------------------

    /**
     * The variables of one call (or of the top level), the nested functions declared in it, and
     * the object and structure whose method is running.
     */
    static final class Scope {
        /**
         * Insertion order of variables is kept.
         */
        final Map<String, ZPEVariable> variables = new LinkedHashMap<>();
        /**
         * Function values for the nested functions registered when this call started.
         */
        final Map<String, ZPEFunctionValue> functions = new HashMap<>();
        final Scope parent;
        /**
         * When true, assign may update the parent's variables as well as this scope's.
         */
        final boolean writesThrough;
        /**
         * The object whose method is running, or null; read by $this and passed on to named calls.
         */
        final ZPEObject receiver;
        /**
         * The structure whose method is running, used for visibility checks and super.
         */
        final String owner;
        /**
         * The function whose body runs in this scope, used to check return types; null at the top
         * level.
         */
        final IAST function;

        Scope(Scope parent, boolean writesThrough, ZPEObject receiver, String owner, IAST function) {
            this.parent = parent;
            this.writesThrough = writesThrough;
            this.receiver = receiver;
            this.owner = owner;
            this.function = function;
        }
    }

    /**
     * The structure that declares the method, paired with its declaration.
     */
    private record Member(String owner, IAST node) {
    }

    private record Return(ZPEType value) {
    }

    private record Goto(String label) {
    }
}
