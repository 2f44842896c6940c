/*
 * Static entry points that turn ZPE syntax trees into validated HYPR execution plans and wrap
 * those plans in call targets, using either the portable interpreter or a JVM compiler supplied as
 * a HYPRTargetCompiler. Every path goes through lower, which hands a function node to
 * HYPRIASTLowerer. The HYPRExecutionPlan constructor checks each plan before any target sees it.
 * The program-level helpers gather executable top-level statements into a synthetic function named
 * $hypr_top_level and run it first inside a program and capture scope, then call main or start if
 * one was found. lowerCacheablePlans can prepare plans ahead of time, and passing them back in
 * avoids lowering the top level again.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.CompiledProgramIndex;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * HYPR is ZPE's runtime tier. It lowers ZPE IAST into explicit execution plans and offers both
 * a portable interpreter and a JVM compiler through one call-target abstraction.
 */
public final class HYPR {
    public static final String VERSION = "0.1.0";

    private HYPR() {
    }

    /**
     * Creates a new HYPRIASTLowerer on each call; an unsupported node surfaces as
     * HYPRUnsupportedNodeException before any target exists.
     */
    public static HYPRExecutionPlan lower(IAST functionNode) throws HYPRUnsupportedNodeException {
        return new HYPRIASTLowerer().lowerFunction(functionNode);
    }

    /**
     * The lowered plan is wrapped directly by HYPRInterpretedCallTarget instead of being handed to
     * a target compiler.
     */
    public static HYPRCallTarget interpret(IAST functionNode) throws HYPRUnsupportedNodeException {
        return new HYPRInterpretedCallTarget(lower(functionNode));
    }

    /**
     * Lowers once and passes the plan, the hot threshold and the compiler to HYPRTieredCallTarget;
     * when the switch to compiled code happens is decided in that class.
     */
    public static HYPRTieredCallTarget tiered(IAST functionNode, long hotThreshold, HYPRTargetCompiler compiler)
            throws HYPRUnsupportedNodeException {
        return new HYPRTieredCallTarget(lower(functionNode), hotThreshold, compiler);
    }

    /**
     * Compiles a single function node with a new HYPRJVMCompiler; unlike the source overload, no
     * HYPRProgram is built around it.
     */
    public static HYPRCallTarget jit(IAST functionNode) throws HYPRUnsupportedNodeException {
        return new HYPRJVMCompiler().compile(lower(functionNode));
    }

    /**
     * Compiles a ZPE source program and returns a JVM-compiled call target for the requested function.
     */
    public static HYPRCallTarget jit(String source, String entryFunctionName)
            throws CompileException, HYPRUnsupportedNodeException {
        // The whole source is compiled by ZPEKit and wrapped in a HYPRProgram, and the target is
        // then looked up by name; a CompileException from ZPEKit propagates unchanged.
        return new HYPRProgram(ZPEKit.compile(source), new HYPRJVMCompiler()).entry(entryFunctionName);
    }

    /**
     * Targets the function named main exactly; the start fallback and the synthetic top-level
     * function come from the entryPoint helpers, which this method does not use.
     */
    public static HYPRCallTarget jitMain(String source) throws CompileException, HYPRUnsupportedNodeException {
        return jit(source, "main");
    }

    public static HYPRCallTarget jitEntryPoint(String source) throws CompileException, HYPRUnsupportedNodeException {
        return entryPoint(source, new HYPRJVMCompiler());
    }

    public static HYPRCallTarget jitEntryPoint(IAST program) throws HYPRUnsupportedNodeException {
        return entryPoint(program, new HYPRJVMCompiler());
    }

    /**
     * Accepts plans produced earlier by lowerCacheablePlans; entryPoint reads only the
     * $hypr_top_level entry itself and passes the whole map on to HYPRProgram.
     */
    public static HYPRCallTarget jitEntryPoint(IAST program, Map<String, HYPRExecutionPlan> lowered)
            throws HYPRUnsupportedNodeException {
        return entryPoint(program, new HYPRJVMCompiler(), lowered);
    }

    public static HYPRCallTarget portableEntryPoint(String source)
            throws CompileException, HYPRUnsupportedNodeException {
        // Passing the HYPRInterpretedCallTarget constructor as the target compiler lets the same
        // entryPoint logic produce interpreted targets instead of JVM-compiled ones.
        return entryPoint(source, HYPRInterpretedCallTarget::new);
    }

    public static HYPRCallTarget portableEntryPoint(IAST program) throws HYPRUnsupportedNodeException {
        return entryPoint(program, HYPRInterpretedCallTarget::new);
    }

    public static HYPRCallTarget portableEntryPoint(IAST program, Map<String, HYPRExecutionPlan> lowered)
            throws HYPRUnsupportedNodeException {
        return entryPoint(program, HYPRInterpretedCallTarget::new, lowered);
    }

    /**
     * Best-effort lowering of a program's cacheable plans.
     *
     * <p>Executable top-level statements are added only when they lower successfully and
     * create no closures.</p>
     */
    public static Map<String, HYPRExecutionPlan> lowerCacheablePlans(IAST program) {
        // The per-function plans come from HYPRProgram.lowerCacheablePlans, and the returned map
        // is added to in place below.
        Map<String, HYPRExecutionPlan> plans =
                new HYPRProgram(program, HYPRInterpretedCallTarget::new).lowerCacheablePlans();
        // Uses the declaration-skipping form, so function, module, structure, record and the other
        // listed declaration node types stay out of the top-level plan.
        IAST topLevel = syntheticTopLevelFunction(program);
        if (topLevel != null) {
            try {
                HYPRExecutionPlan plan = lower(topLevel);
                // If CREATE_CLOSURE appears anywhere in the lowered top level, the plan is not
                // cached, and entryPoint will lower it again from the tree.
                if (!plan.instructions().stream()
                        .anyMatch(instruction -> instruction.opcode() == HYPROpcode.CREATE_CLOSURE)) {
                    // Stored under the same key that entryPoint looks up, which is also the id
                    // given to the synthetic function.
                    plans.put("$hypr_top_level", plan);
                }
            } catch (HYPRUnsupportedNodeException ignored) {
                // Top-level statements that cannot be lowered are left out.
            }
        }
        return plans;
    }

    public static boolean requiresRuntimeGlobals(Map<String, HYPRExecutionPlan> plans) {
        // Compares only each instruction's name, not its opcode; it returns true at the first
        // SYSTEM match and false for an empty map or when no instruction carries that name.
        for (HYPRExecutionPlan plan : plans.values()) {
            for (HYPRInstruction instruction : plan.instructions()) {
                if ("SYSTEM".equals(instruction.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ZPEType invokeWithCaptures(HYPRCallTarget target, ZPERuntimeEnvironment environment,
                                              ZPEType[] arguments,
                                              Map<String, ZPEType> capturedVariables)
            throws ExitHalt, BreakPointHalt {
        // Runs the target with the given map installed as its capture scope; setting up and
        // tearing down that scope is left to HYPRExecutionSupport.
        return HYPRExecutionSupport.withCaptureScope(capturedVariables,
                () -> target.invoke(environment, arguments));
    }

    private static HYPRCallTarget entryPoint(String source, HYPRTargetCompiler compiler)
            throws CompileException, HYPRUnsupportedNodeException {
        return entryPoint(ZPEKit.compile(source), compiler);
    }

    private static HYPRCallTarget entryPoint(IAST program, HYPRTargetCompiler compiler)
            throws HYPRUnsupportedNodeException {
        // With no precomputed plans, the empty map makes entryPoint lower the top-level function
        // fresh every time.
        return entryPoint(program, compiler, Collections.emptyMap());
    }

    private static HYPRCallTarget entryPoint(IAST program, HYPRTargetCompiler compiler,
                                              Map<String, HYPRExecutionPlan> lowered)
            throws HYPRUnsupportedNodeException {
        // A compiled program index, when present, supplies both the entry point and the executable
        // statements; without one, the raw sibling chain is searched.
        CompiledProgramIndex index = program == null ? null : program.getCompiledProgramIndex();
        IAST main = index == null ? findEntryPoint(program, "main") : index.entryPoint();
        // The start fallback is tried only when there is no index; with an index, a null
        // entryPoint stays null.
        if (main == null && index == null) {
            main = findEntryPoint(program, "start");
        }
        IAST topLevel = index == null ? syntheticTopLevelFunction(program)
                : syntheticTopLevelFunction(index.executableStatements(), false);
        // With executable top-level statements, the returned target runs them on every invocation
        // and then main if one was found, and main's result replaces the top-level result; with no
        // main, the top-level result is returned.
        if (topLevel != null) {
            // This HYPRProgram is created once and shared by every invocation of the returned
            // target.
            HYPRProgram runtime = new HYPRProgram(program, compiler, null, lowered);
            HYPRExecutionPlan plan = lowered.get("$hypr_top_level");
            // A cached plan is reused only from the $hypr_top_level key; otherwise the synthetic
            // function is lowered here, so an unsupported top level fails now rather than at
            // invocation.
            HYPRCallTarget top = compiler.compile(plan == null ? lower(topLevel) : plan);
            final IAST mainFinal = main;
            return (environment, arguments) -> HYPRExecutionSupport.withProgram(runtime,
                    () -> HYPRExecutionSupport.withCaptureScope(() -> {
                        // Top-level code always receives an empty argument array; the caller's
                        // arguments go only to main.
                        ZPEType result = top.invoke(environment, new ZPEType[0]);
                        if (mainFinal != null) {
                            result = runtime.call(environment, mainFinal.id, arguments);
                        }
                        return result;
                    }));
        }
        // Reached only when there are no executable top-level statements, so a program with
        // statements but no main still yields a target.
        if (main == null) {
            throw new HYPRUnsupportedNodeException("HYPR could not find a main() or start() entry point.");
        }
        // The entry is looked up by the node's id, so a function found under the name start
        // becomes the entry the same way main does.
        return new HYPRProgram(program, compiler, null, lowered).entry(main.id);
    }

    private static IAST syntheticTopLevelFunction(IAST program) {
        return syntheticTopLevelFunction(program, true);
    }

    /**
     * Builds a new chain of copies of the sibling nodes by following next from program; copying
     * matters because the chain is relinked through tail.next, which would otherwise overwrite the
     * original tree's next pointers. Returns null for a null program or when every node is
     * skipped.
     */
    private static IAST syntheticTopLevelFunction(IAST program, boolean skipDeclarations) {
        IAST head = null;
        IAST tail = null;
        for (IAST node = program; node != null; node = node.next) {
            if (skipDeclarations && isTopLevelDeclaration(node)) {
                continue;
            }
            // shallowCopy leaves next unset, so the last copy appended ends the chain.
            IAST copy = shallowCopy(node);
            if (head == null) {
                head = copy;
            } else {
                tail.next = copy;
            }
            tail = copy;
        }
        if (head == null) {
            return null;
        }
        // Wrap the collected statements in a FUNCTION node.
        IAST synthetic = new IAST();
        // The collected chain becomes the body in left, and the id matches the cache key used by
        // lowerCacheablePlans and entryPoint.
        synthetic.type = FUNCTION;
        synthetic.id = "$hypr_top_level";
        synthetic.left = head;
        return synthetic;
    }

    // Node types treated as declarations rather than executable top-level statements.
    private static boolean isTopLevelDeclaration(IAST statement) {
        // Some cases are raw numeric type codes and others are named constants; any type not
        // listed counts as an executable statement.
        switch (statement.type) {
            case -33:
            case -32:
            case -29:
            case MODULE:
            case -12:
            case -1:
            case FUNCTION:
            case STRUCTURE:
            case RECORD:
                return true;
            default:
                return false;
        }
    }

    private static IAST shallowCopy(IAST source) {
        // Copies only the fields assigned here; the subtrees in left and middle and the value
        // object are shared with the source, not duplicated, and next stays null.
        IAST copy = new IAST();
        copy.type = source.type;
        copy.id = source.id;
        copy.label = source.label;
        copy.value = source.value;
        copy.left = source.left;
        copy.middle = source.middle;
        copy.programStart = source.programStart;
        copy.programEnd = source.programEnd;
        return copy;
    }

    // Finds a FUNCTION node with the given name, also searching inside MODULE nodes.
    private static IAST findEntryPoint(IAST program, String name) {
        // Depth-first in sibling order: a matching FUNCTION returns at once, while a MODULE is
        // searched through left, then middle, then value when it holds an IAST, before the search
        // moves on. The first match wins, and functions nested in nodes of any other type are
        // never examined.
        for (IAST node = program; node != null; node = node.next) {
            if (node.type == FUNCTION && name.equals(node.id)) {
                return node;
            }
            if (node.type == MODULE) {
                IAST found = findEntryPoint(node.left, name);
                if (found == null) {
                    found = findEntryPoint(node.middle, name);
                }
                if (found == null && node.value instanceof IAST) {
                    found = findEntryPoint((IAST) node.value, name);
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The single-method shape shared by the interpreted target, compiler outputs and the lambda
     * that entryPoint returns.
     */
    public interface HYPRCallTarget {
        ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments)
                throws ExitHalt, BreakPointHalt;
    }

    /**
     * Turns a plan into a call target; both HYPRJVMCompiler and the HYPRInterpretedCallTarget
     * constructor are passed in this role.
     */
    @FunctionalInterface
    public interface HYPRTargetCompiler {
        HYPRCallTarget compile(HYPRExecutionPlan plan);
    }

    /**
     * The instruction set of execution plans; the plan verifier checks operands only for the
     * argument, local and jump-style opcodes, and all other operands go unchecked there.
     */
    public enum HYPROpcode {
        CONSTANT,
        LOAD_ARGUMENT,
        STORE_ARGUMENT,
        LOAD_LOCAL,
        STORE_LOCAL,
        LOAD_CAPTURE,
        STORE_CAPTURE,
        COPY_VALUE,
        CHECK_TYPE,
        CHECK_PARAMETER_TYPE,
        CHECK_RETURN_TYPE,
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        FLOOR_DIVIDE,
        MODULO,
        POWER,
        CONCATENATE,
        EQUAL,
        NOT_EQUAL,
        EXACTLY_EQUAL,
        EXACTLY_NOT_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LOGICAL_AND,
        LOGICAL_OR,
        LOGICAL_NOT,
        TO_BOOLEAN,
        NEGATE,
        CREATE_LIST,
        CREATE_MAP,
        CREATE_OBJECT,
        CREATE_TUPLE,
        SET_TUPLE,
        CREATE_QUERY,
        CREATE_CLOSURE,
        CALL_CLOSURE,
        UNPACK,
        IS_SET,
        IS_CAPTURE_SET,
        IS_INDEX_SET,
        UNSET_CAPTURE,
        UNSET_INDEX,
        RUNTIME_BLOCK,
        ASSERT,
        BREAKPOINT,
        TRY_START,
        CATCH,
        GET_INDEX,
        SET_INDEX,
        GET_PROPERTY,
        SET_PROPERTY,
        CALL,
        SELF_CALL,
        JUMP,
        JUMP_IF_FALSE,
        NUMERIC_RANGE_TEST,
        NUMERIC_RANGE_STEP,
        CREATE_ITERATOR,
        ITERATOR_HAS_NEXT,
        ITERATOR_NEXT,
        POP,
        PRINT,
        RETURN,
        CREATE_ORDERED_MAP,
        TYPE_NAME,
        CAST,
        DUPLICATE,
        IS_DEFINED,
        GET_STATIC_PROPERTY,
        SET_STATIC_PROPERTY
    }

    /**
     * Describes one function: frame sizes, one name per local slot, the captured local slots and
     * the instruction list. The collections are copied and wrapped as unmodifiable, and all checks
     * run in the constructor, so any instance has in-range slots and jump targets.
     */
    public static final class HYPRExecutionPlan {
        private final String functionName;
        private final int argumentCount;
        private final int localCount;
        private final List<String> localNames;
        private final Set<Integer> capturedLocalSlots;
        private final List<HYPRInstruction> instructions;

        public HYPRExecutionPlan(String functionName, int argumentCount, int localCount,
                                 List<String> localNames, Set<Integer> capturedLocalSlots,
                                 List<HYPRInstruction> instructions) {
            // A null name becomes the empty string, so functionName() never returns null.
            this.functionName = functionName == null ? "" : functionName;
            this.argumentCount = requireNonNegative(argumentCount, "argumentCount");
            this.localCount = requireNonNegative(localCount, "localCount");
            // Copied before wrapping, so later changes to the caller's list do not reach the plan;
            // the size must then equal localCount exactly.
            this.localNames = Collections.unmodifiableList(new ArrayList<>(localNames));
            if (this.localNames.size() != this.localCount) {
                throw new IllegalArgumentException("HYPR local names must match the local count.");
            }
            // LinkedHashSet keeps the caller's order and drops duplicates; each slot must lie in
            // 0..localCount-1, so with localCount 3, slot 3 or a null element is rejected.
            this.capturedLocalSlots =
                    Collections.unmodifiableSet(new LinkedHashSet<>(capturedLocalSlots));
            for (Integer slot : this.capturedLocalSlots) {
                if (slot == null || slot < 0 || slot >= this.localCount) {
                    throw new IllegalArgumentException("HYPR captured-local slot is outside the local frame.");
                }
            }
            this.instructions = Collections.unmodifiableList(new ArrayList<>(instructions));
            // Runs last because it needs both counts and the copied instruction list already
            // assigned.
            verify();
        }

        public String functionName() {
            return functionName;
        }

        public int argumentCount() {
            return argumentCount;
        }

        public int localCount() {
            return localCount;
        }

        public String localName(int slot) {
            // An out-of-frame slot throws IndexOutOfBoundsException from the list.
            return localNames.get(slot);
        }

        public boolean isLocalCaptured(int slot) {
            return capturedLocalSlots.contains(slot);
        }

        public Set<Integer> capturedLocalSlots() {
            return capturedLocalSlots;
        }

        public List<HYPRInstruction> instructions() {
            return instructions;
        }

        /**
         * Validates argument slots, local slots and jump targets of every instruction.
         */
        private void verify() {
            if (instructions.isEmpty()) {
                throw new IllegalArgumentException("HYPR plan must contain at least one instruction.");
            }
            for (int index = 0; index < instructions.size(); index++) {
                HYPRInstruction instruction = instructions.get(index);
                // Only these opcodes have their operand checked; the CATCH operand is bounded as a
                // local slot, just like LOAD_LOCAL and STORE_LOCAL.
                switch (instruction.opcode()) {
                    case LOAD_ARGUMENT:
                    case STORE_ARGUMENT:
                        requireSlot(instruction.operand(), argumentCount, "argument", index);
                        break;
                    case LOAD_LOCAL:
                    case STORE_LOCAL:
                    case CATCH:
                        requireSlot(instruction.operand(), localCount, "local", index);
                        break;
                    case JUMP:
                    case JUMP_IF_FALSE:
                    case NUMERIC_RANGE_TEST:
                    case TRY_START:
                    case ITERATOR_HAS_NEXT:
                        requireJumpTarget(instruction.operand(), instructions.size(), index);
                        break;
                    default:
                        break;
                }
            }
        }

        private void requireJumpTarget(int target, int count, int instruction) {
            // A target equal to the instruction count is allowed, so a jump may land just past the
            // last instruction; with 5 instructions, target 5 passes and 6 fails.
            if (target < 0 || target > count) {
                throw new IllegalArgumentException(
                        "Invalid jump target " + target + " at HYPR instruction " + instruction + ".");
            }
        }

        private void requireSlot(int slot, int count, String kind, int instruction) {
            // The upper bound is exclusive: with argumentCount 2, slots 0 and 1 pass; a count of 0
            // rejects every slot, so a plan with no arguments cannot contain LOAD_ARGUMENT.
            if (slot < 0 || slot >= count) {
                throw new IllegalArgumentException(
                        "Invalid " + kind + " " + slot + " at HYPR instruction " + instruction + ".");
            }
        }

        private int requireNonNegative(int value, String name) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " cannot be negative.");
            }
            return value;
        }
    }

    /**
     * Holds an opcode with an optional operand, constant and name; instances come only from the
     * factories below, which leave unused fields at 0 or null.
     */
    public static final class HYPRInstruction {
        private final HYPROpcode opcode;
        private final int operand;
        private final ZPEType constant;
        private final String name;

        private HYPRInstruction(HYPROpcode opcode, int operand, ZPEType constant, String name) {
            this.opcode = Objects.requireNonNull(opcode);
            this.operand = operand;
            this.constant = constant;
            this.name = name;
        }

        public static HYPRInstruction of(HYPROpcode opcode) {
            return new HYPRInstruction(opcode, 0, null, null);
        }

        public static HYPRInstruction withOperand(HYPROpcode opcode, int operand) {
            return new HYPRInstruction(opcode, operand, null, null);
        }

        public static HYPRInstruction constant(ZPEType value) {
            return new HYPRInstruction(HYPROpcode.CONSTANT, 0, value, null);
        }

        /**
         * This is the only factory that sets a name, and it rejects null; requiresRuntimeGlobals
         * reads that name.
         */
        public static HYPRInstruction named(HYPROpcode opcode, String name, int operand) {
            return new HYPRInstruction(opcode, operand, null, Objects.requireNonNull(name));
        }

        public HYPROpcode opcode() {
            return opcode;
        }

        public int operand() {
            return operand;
        }

        public ZPEType constant() {
            return constant;
        }

        public String name() {
            return name;
        }
    }

    /**
     * A checked exception, raised by lowering and by entryPoint when no entry function is found.
     */
    public static class HYPRUnsupportedNodeException extends Exception {
        public HYPRUnsupportedNodeException(String message) {
            super(message);
        }
    }
}
