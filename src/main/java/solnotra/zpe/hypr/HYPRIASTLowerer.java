package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Lowers the shared IAST subset supported by HYPR into internal instructions.
 */
public final class HYPRIASTLowerer {
    private final List<HYPR.HYPRInstruction> instructions = new ArrayList<>();
    private final Map<String, Integer> arguments = new LinkedHashMap<>();
    private final Map<String, Integer> locals = new LinkedHashMap<>();
    private final Map<Integer, ParameterType> parameterTypes = new LinkedHashMap<>();
    private final Set<Integer> capturedLocalSlots = new LinkedHashSet<>();
    private final Deque<List<Integer>> breakJumps = new ArrayDeque<>();
    private final Set<String> enclosingVariables;
    private final Map<String, Integer> labels = new LinkedHashMap<>();
    private final Map<String, List<Integer>> labelJumps = new LinkedHashMap<>();
    private String functionName;
    private boolean variadicFunction;
    private byte[] returnTypes;
    private String[] returnObjectTypes;

    public HYPRIASTLowerer() {
        this(Collections.<String>emptySet());
    }

    private HYPRIASTLowerer(Set<String> enclosingVariables) {
        this.enclosingVariables = new LinkedHashSet<>(enclosingVariables);
    }

    /**
     * Lowers a function IAST into a stable HYPR instruction stream.
     *
     * @param function root function node
     * @return lowered execution plan
     * @throws HYPR.HYPRUnsupportedNodeException for unsupported syntax
     */
    public HYPR.HYPRExecutionPlan lowerFunction(IAST function)
            throws HYPR.HYPRUnsupportedNodeException {
        if (function == null || (function.type != FUNCTION
                && function.type != STATIC_FUNCTION)) {
            throw unsupported(function, "HYPR can currently lower function nodes only");
        }

        instructions.clear();
        functionName = function.id == null ? "" : function.id;
        variadicFunction = false;
        returnTypes = function.getReturnTypes();
        returnObjectTypes = function.getReturnObjectTypes();
        arguments.clear();
        locals.clear();
        parameterTypes.clear();
        capturedLocalSlots.clear();
        breakJumps.clear();
        labels.clear();
        labelJumps.clear();
        collectArguments(function);
        emitParameterChecks(function.id);
        collectLocals(function.left);
        // Variables set by the top-level statements are published to the capture scope that
        // main runs in (see HYPR.entryPoint), so main reads them.
        if ("$hypr_top_level".equals(function.id)) capturedLocalSlots.addAll(locals.values());
        collectNestedFunctionCaptures(function.left);

        lowerStatements(function.left);
        resolveLabelJumps();
        if (instructions.isEmpty() || instructions.get(instructions.size() - 1).opcode() != HYPR.HYPROpcode.RETURN) {
            emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
        }
        return new HYPR.HYPRExecutionPlan(function.id, arguments.size(), locals.size(),
                new ArrayList<>(locals.keySet()), capturedLocalSlots, instructions);
    }

    private void collectArguments(IAST function) throws HYPR.HYPRUnsupportedNodeException {
        if (!(function.value instanceof IAST)) {
            return;
        }

        IAST parameter = (IAST) function.value;
        while (parameter != null) {
            if (parameter.type != -5) {
                if (parameter.type == VARIADIC) {
                    variadicFunction = true;
                    arguments.put(parameter.id, arguments.size());
                } else if (parameter.type == ASSIGN
                        && parameter.middle != null) {
                    int slot = arguments.size();
                    arguments.put(parameter.middle.id, slot);
                    if (parameter.left != null
                            && parameter.left.type == TYPE
                            && parameter.left.value instanceof Number) {
                        parameterTypes.put(slot, new ParameterType(parameter.middle.id,
                                ((Number) parameter.left.value).byteValue(), parameter.left.id));
                    }
                } else if (parameter.type == -13
                        && parameter.left != null
                        && parameter.left.type == VARIABLE) {
                    int slot = arguments.size();
                    arguments.put(parameter.left.id, slot);
                    if (parameter.middle != null) {
                        parameterTypes.put(slot, new ParameterType(parameter.left.id,
                                parameter.middle.type, parameter.middle.id));
                    }
                } else if (parameter.type == VARIABLE) {
                    arguments.put(parameter.id, arguments.size());
                } else {
                    throw unsupported(parameter, "Unsupported HYPR parameter form");
                }
            }
            parameter = parameter.next;
        }
    }

    private void emitParameterChecks(String functionName) {
        for (Map.Entry<Integer, ParameterType> entry : parameterTypes.entrySet()) {
            ParameterType parameter = entry.getValue();
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, entry.getKey()));
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_PARAMETER_TYPE,
                    (functionName == null ? "" : functionName) + '\0' + parameter.name + '\0'
                            + (parameter.objectType == null ? "" : parameter.objectType),
                    parameter.type));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
        }
    }

    private static final class ParameterType {
        private final String name;
        private final byte type;
        private final String objectType;

        private ParameterType(String name, byte type, String objectType) {
            this.name = name;
            this.type = type;
            this.objectType = objectType;
        }
    }

    private void collectLocals(IAST statement) {
        IAST current = statement;
        while (current != null) {
            if (current.type == FUNCTION) {
                current = current.next;
                continue;
            }
            if ((current.type == ASSIGN
                    || current.type == LET)
                    && current.middle != null
                    && current.middle.type == VARIABLE
                    && !arguments.containsKey(current.middle.id)
                    && (current.type == LET
                    || (current.left != null && current.left.type == TYPE)
                    || !enclosingVariables.contains(current.middle.id))) {
                locals.computeIfAbsent(current.middle.id, ignored -> locals.size());
            }
            if (current.type == FOR_EACH
                    && current.left != null && current.left.middle != null) {
                String variableName = current.left.middle.value == null
                        ? current.left.middle.id : String.valueOf(current.left.middle.value);
                if (!variableName.isEmpty() && !arguments.containsKey(variableName)) {
                    locals.computeIfAbsent(variableName, ignored -> locals.size());
                }
            }
            if (current.type == TRY
                    && current.value != null) {
                String variableName = String.valueOf(current.value);
                if (!variableName.isEmpty() && !arguments.containsKey(variableName)) {
                    locals.computeIfAbsent(variableName, ignored -> locals.size());
                }
            }
            if (current.type == DESTRUCTURE) {
                IAST target = current.left;
                while (target != null) {
                    if (target.type == VARIABLE
                            && !arguments.containsKey(target.id)
                            && !enclosingVariables.contains(target.id)) {
                        locals.computeIfAbsent(target.id, ignored -> locals.size());
                    }
                    target = target.next;
                }
            }
            collectLocals(current.left);
            collectLocals(current.middle);
            current = current.next;
        }
    }

    private void collectNestedFunctionCaptures(IAST statement)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST current = statement;
        while (current != null) {
            if (current.type == FUNCTION) {
                HYPR.HYPRExecutionPlan nested = new HYPRIASTLowerer().lowerFunction(current);
                for (HYPR.HYPRInstruction instruction : nested.instructions()) {
                    if (instruction.opcode() == HYPR.HYPROpcode.LOAD_CAPTURE
                            || instruction.opcode() == HYPR.HYPROpcode.STORE_CAPTURE
                            || instruction.opcode() == HYPR.HYPROpcode.IS_CAPTURE_SET
                            || instruction.opcode() == HYPR.HYPROpcode.UNSET_CAPTURE) {
                        Integer slot = locals.get(instruction.name());
                        if (slot != null) {
                            capturedLocalSlots.add(slot);
                        }
                    }
                }
            } else {
                collectNestedFunctionCaptures(current.left);
                collectNestedFunctionCaptures(current.middle);
                if (current.value instanceof IAST) {
                    collectNestedFunctionCaptures((IAST) current.value);
                }
            }
            current = current.next;
        }
    }

    private void lowerStatements(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        IAST current = statement;
        while (current != null) {
            IAST consumed = lowerComplexChainStatement(current);
            if (consumed != null) {
                current = consumed;
            } else {
                lowerStatement(current);
            }
            current = current.next;
        }
    }

    private IAST lowerComplexChainStatement(IAST statement)
            throws HYPR.HYPRUnsupportedNodeException {
        if ((statement.type == DOT
                || statement.type == PROPERTY_CHAIN)
                && statement.left != null
                && statement.value instanceof IAST
                && statement.next != null
                && isArithmeticOperation(statement.next)
                && statement.next.next != null
                && statement.next.next.type == ASSIGN
                && statement.next.next.next != null) {
            IAST valueExpression = statement.next.next.next;
            lowerPropertyChainCompoundAssignment(statement, valueExpression,
                    arithmeticOpcode(statement.next));
            return valueExpression;
        }
        if (statement.type == DOT
                || statement.type == PROPERTY_CHAIN
                || statement.type == INDEX) {
            IAST last = statement;
            IAST index = statement.next;
            while (isPostfixIndex(index)) {
                last = index;
                index = index.next;
            }
            HYPR.HYPROpcode compoundOperation = null;
            if (index != null && isArithmeticOperation(index)
                    && index.next != null && index.next.type == ASSIGN) {
                compoundOperation = arithmeticOpcode(index);
                index = index.next;
            }
            if (last != statement && index != null
                    && index.type == ASSIGN
                    && index.next != null) {
                IAST valueExpression = index.next;
                lowerIndexedChainAssignment(statement, last, valueExpression, compoundOperation);
                return valueExpression;
            }
        }
        if (statement.type != RETURN || statement.left == null) {
            return null;
        }
        IAST index = statement.next;
        if (!isPostfixIndex(index)) {
            return null;
        }
        lowerExpression(statement.left);
        while (isPostfixIndex(index)) {
            if (!(index.value instanceof IAST)) {
                throw unsupported(index, "Incomplete chained HYPR index access");
            }
            lowerExpression((IAST) index.value);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
            if (!isPostfixIndex(index.next)) {
                break;
            }
            index = index.next;
        }
        emitReturnTypeCheck();
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
        return index;
    }

    private void lowerPropertyChainCompoundAssignment(IAST parent, IAST valueExpression,
                                                      HYPR.HYPROpcode operation)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST property = (IAST) parent.value;
        int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
        int resultSlot = allocateSyntheticLocal("$hypr_property_value_");
        lowerExpression(parent.left);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY, propertyName(property), 0));
        lowerExpression(valueExpression);
        emit(HYPR.HYPRInstruction.of(operation));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY, propertyName(property), 0));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private boolean isPostfixIndex(IAST node) {
        return node != null && (node.type == INDEX
                || (node.type == LIST && node.programStart > 0));
    }

    private void lowerIndexedChainAssignment(IAST start, IAST lastIndex, IAST valueExpression,
                                             HYPR.HYPROpcode operation)
            throws HYPR.HYPRUnsupportedNodeException {
        lowerExpression(start);
        IAST current = start.next;
        while (current != lastIndex) {
            if (!(current.value instanceof IAST)) {
                throw unsupported(current, "Incomplete chained HYPR index access");
            }
            lowerExpression((IAST) current.value);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
            current = current.next;
        }
        if (!(lastIndex.value instanceof IAST)) {
            throw unsupported(lastIndex, "Incomplete chained HYPR index target");
        }
        int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
        int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
        lowerExpression((IAST) lastIndex.value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
        if (operation == null) {
            lowerExpression(valueExpression);
        } else {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
            lowerExpression(valueExpression);
            emit(HYPR.HYPRInstruction.of(operation));
        }
        int resultSlot = allocateSyntheticLocal("$hypr_chain_value_");
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private void lowerStatement(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (statement.label != null && !statement.label.isEmpty()
                && labels.put(statement.label, instructions.size()) != null) {
            throw unsupported(statement, "Duplicate HYPR label `" + statement.label + "`");
        }
        switch (statement.type) {
            case ASSIGN:
                lowerAssignment(statement);
                break;
            case LET:
                lowerLocalDeclaration(statement);
                break;
            case DESTRUCTURE:
                lowerDestructuringAssignment(statement);
                break;
            case ADD_ASSIGN:
                lowerCompoundAssignment(statement, HYPR.HYPROpcode.ADD);
                break;
            case SUBTRACT_ASSIGN:
                lowerCompoundAssignment(statement, HYPR.HYPROpcode.SUBTRACT);
                break;
            case MULTIPLY_ASSIGN:
                lowerCompoundAssignment(statement, HYPR.HYPROpcode.MULTIPLY);
                break;
            case DIVIDE_ASSIGN:
                lowerCompoundAssignment(statement, HYPR.HYPROpcode.DIVIDE);
                break;
            case POWER_ASSIGN:
                lowerCompoundAssignment(statement, HYPR.HYPROpcode.POWER);
                break;
            case UNSET:
                lowerUnset(statement);
                break;
            case LABEL:
                break;
            case IF:
                lowerIf(statement);
                break;
            case WHILE:
                lowerWhile(statement);
                break;
            case DO_WHILE:
                lowerDoWhile(statement);
                break;
            case LOOP_UNTIL:
                lowerUntil(statement);
                break;
            case FOR:
                lowerFor(statement);
                break;
            case FOR_TO:
                lowerForTo(statement);
                break;
            case FOR_EACH:
                lowerEach(statement);
                break;
            case POST_INCREMENT:
            case PRE_INCREMENT:
            case POST_DECREMENT:
            case PRE_DECREMENT:
                lowerMutation(statement);
                break;
            case WHEN:
                lowerWhen(statement);
                break;
            case BREAK:
                if (breakJumps.isEmpty()) {
                    throw unsupported(statement, "Break appears outside a HYPR loop");
                }
                breakJumps.peek().add(emit(HYPR.HYPRInstruction.withOperand(
                        HYPR.HYPROpcode.JUMP, 0)));
                break;
            case TRY:
                lowerTry(statement);
                break;
            case RETURN:
                if (statement.left == null) {
                    emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
                } else {
                    lowerExpression(statement.left);
                }
                emitReturnTypeCheck();
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.RETURN));
                break;
            case PRINT:
                lowerPrint(statement);
                break;
            case CALL:
                lowerCall(statement);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case DOT:
                lowerDot(statement);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case PROPERTY_CHAIN:
                lowerPropertyAccess(statement);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case LAMBDA_CALL:
                lowerLambdaCall(statement);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case SCOPE_RESOLUTION:
                lowerScopeResolution(statement);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case RUNTIME_BLOCK:
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.RUNTIME_BLOCK,
                        HYPRRuntimeBridge.register(statement)));
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
                break;
            case -1:
            case 19:
            case 69:
            case 74:
                break;
            case GOTO:
                labelJumps.computeIfAbsent(statement.id, ignored -> new ArrayList<>())
                        .add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
                break;
            case FUNCTION:
                // Nested function declarations emit no instructions here.
                break;
            case BREAKPOINT:
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.BREAKPOINT));
                break;
            case ASSERT:
                if (!(statement.value instanceof IAST)) {
                    throw unsupported(statement, "HYPR assertion has no expression");
                }
                lowerExpression((IAST) statement.value);
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.ASSERT,
                        statement.left == null ? "" : String.valueOf(statement.left.value),
                        statement.middle != null && statement.middle.value instanceof Number
                                ? ((Number) statement.middle.value).intValue() : 0));
                break;
            default:
                throw unsupported(statement, "Unsupported HYPR statement");
        }
    }

    private void emitReturnTypeCheck() {
        if (returnTypes == null || returnTypes.length == 0) {
            return;
        }
        StringBuilder types = new StringBuilder();
        for (byte type : returnTypes) {
            types.append((char) (type & 0xff));
        }
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_RETURN_TYPE,
                functionName + '\0' + types + '\0' + String.join("\u0001", returnObjectTypes), 0));
    }

    private void resolveLabelJumps() throws HYPR.HYPRUnsupportedNodeException {
        for (Map.Entry<String, List<Integer>> jump : labelJumps.entrySet()) {
            Integer target = labels.get(jump.getKey());
            if (target == null) {
                throw new HYPR.HYPRUnsupportedNodeException(
                        "HYPR label reference `" + jump.getKey() + "` does not exist.");
            }
            for (Integer instructionIndex : jump.getValue()) {
                patchJump(instructionIndex, target);
            }
        }
    }

    private void lowerDestructuringAssignment(IAST assignment)
            throws HYPR.HYPRUnsupportedNodeException {
        if (!(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "HYPR destructuring assignment has no value");
        }
        List<IAST> targets = new ArrayList<>();
        IAST target = assignment.left;
        while (target != null) {
            if (target.type != VARIABLE) {
                throw unsupported(target, "HYPR destructuring requires variable targets");
            }
            targets.add(target);
            target = target.next;
        }
        lowerExpression((IAST) assignment.value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.UNPACK, targets.size()));
        for (int index = targets.size() - 1; index >= 0; index--) {
            emitVariableStore(targets.get(index).id, assignment);
        }
    }

    private void emitVariableStore(String name, IAST statement)
            throws HYPR.HYPRUnsupportedNodeException {
        Integer argumentSlot = arguments.get(name);
        if (argumentSlot != null) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argumentSlot));
            return;
        }
        Integer localSlot = locals.get(name);
        if (localSlot != null) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, localSlot));
            return;
        }
        if (enclosingVariables.contains(name)) {
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.STORE_CAPTURE, name, 0));
            return;
        }
        throw unsupported(statement, "HYPR could not resolve a destructuring target");
    }

    private void lowerTry(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        int tryJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.TRY_START, 0));
        lowerStatements(statement.left);
        int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
        patchJump(tryJump, instructions.size());
        String catchName = statement.value == null ? "" : String.valueOf(statement.value);
        if (catchName.isEmpty()) {
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
        } else {
            Integer catchSlot = locals.get(catchName);
            if (catchSlot == null) {
                throw unsupported(statement, "HYPR could not allocate the catch variable");
            }
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CATCH, catchSlot));
        }
        lowerStatements(statement.middle);
        if (!catchName.isEmpty()) {
            emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL,
                    locals.get(catchName)));
        }
        patchJump(endJump, instructions.size());
    }

    private void lowerLocalDeclaration(IAST declaration)
            throws HYPR.HYPRUnsupportedNodeException {
        if (declaration.middle == null || declaration.middle.type != VARIABLE
                || !(declaration.value instanceof IAST)) {
            throw unsupported(declaration, "HYPR let requires a simple local variable");
        }
        Integer localSlot = locals.get(declaration.middle.id);
        if (localSlot == null) {
            throw unsupported(declaration, "HYPR could not allocate the let variable");
        }
        lowerExpression((IAST) declaration.value);
        emitValueCopyIfDirectVariable((IAST) declaration.value);
        emitDeclaredTypeCheck(declaration);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, localSlot));
    }

    private void lowerAssignment(IAST assignment) throws HYPR.HYPRUnsupportedNodeException {
        if (assignment.middle != null
                && assignment.middle.type == PROPERTY_CHAIN) {
            lowerPropertyAssignment(assignment);
            return;
        }
        if (assignment.middle != null
                && assignment.middle.type == INDEX) {
            lowerIndexAssignment(assignment);
            return;
        }
        if (assignment.middle == null
                || assignment.middle.type != VARIABLE) {
            throw unsupported(assignment, "HYPR supports simple local assignments only");
        }
        String name = assignment.middle.id;
        if (name != null && name.contains("~")) {
            if (!(assignment.value instanceof IAST)) {
                throw unsupported(assignment, "Static assignment has no expression");
            }
            lowerExpression((IAST) assignment.value);
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_STATIC_PROPERTY, name, 0));
            return;
        }
        Integer slot = locals.get(name);
        if (slot == null) {
            Integer argumentSlot = arguments.get(name);
            if (argumentSlot == null) {
                if (enclosingVariables.contains(name)) {
                    if (!(assignment.value instanceof IAST)) {
                        throw unsupported(assignment, "Assignment has no expression");
                    }
                    lowerExpression((IAST) assignment.value);
                    emitValueCopyIfDirectVariable((IAST) assignment.value);
                    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.STORE_CAPTURE, name, 0));
                    return;
                }
                throw unsupported(assignment, "HYPR does not assign directly to outer variables");
            }
            if (!(assignment.value instanceof IAST)) {
                throw unsupported(assignment, "Assignment has no expression");
            }
            lowerExpression((IAST) assignment.value);
            emitValueCopyIfDirectVariable((IAST) assignment.value);
            emitDeclaredTypeCheck(assignment);
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argumentSlot));
            return;
        }
        if (!(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "Assignment has no expression");
        }
        lowerExpression((IAST) assignment.value);
        emitValueCopyIfDirectVariable((IAST) assignment.value);
        emitDeclaredTypeCheck(assignment);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
    }

    private void emitValueCopyIfDirectVariable(IAST expression) {
        IAST direct = expression;
        while (direct != null
                && (direct.type == CONDITIONAL
                || direct.type == -8
                || direct.type == PARENTHESES)
                && direct.value instanceof IAST) {
            direct = (IAST) direct.value;
        }
        if (direct != null && direct.type == VARIABLE) {
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.COPY_VALUE));
        }
    }

    private void emitDeclaredTypeCheck(IAST assignment) {
        if (assignment.left != null
                && assignment.left.type == TYPE
                && assignment.left.value instanceof Number) {
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CHECK_TYPE,
                    assignment.left.id == null ? "" : assignment.left.id,
                    ((Number) assignment.left.value).intValue()));
        }
    }

    private void lowerCompoundAssignment(IAST assignment, HYPR.HYPROpcode operation)
            throws HYPR.HYPRUnsupportedNodeException {
        if (assignment.left != null
                && assignment.left.type == INDEX
                && assignment.left.left != null
                && assignment.left.value instanceof IAST
                && assignment.value instanceof IAST) {
            lowerIndexedCompoundAssignment(assignment.left, (IAST) assignment.value, operation);
            return;
        }
        if (assignment.left != null
                && assignment.left.type == PROPERTY_CHAIN
                && assignment.left.left != null
                && assignment.left.value instanceof IAST
                && assignment.value instanceof IAST) {
            lowerPropertyCompoundAssignment(assignment.left, (IAST) assignment.value, operation);
            return;
        }
        if (assignment.left == null
                || assignment.left.type != VARIABLE
                || !(assignment.value instanceof IAST)) {
            throw unsupported(assignment,
                    "HYPR compound assignment currently requires a local variable");
        }
        if (assignment.left.id != null && assignment.left.id.contains("~")) {
            lowerVariable(assignment.left);
            lowerExpression((IAST) assignment.value);
            emit(HYPR.HYPRInstruction.of(operation));
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_STATIC_PROPERTY,
                    assignment.left.id, 0));
            return;
        }
        Integer slot = locals.get(assignment.left.id);
        if (slot == null) {
            throw unsupported(assignment, "HYPR compound assignment requires a local variable");
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, slot));
        lowerExpression((IAST) assignment.value);
        emit(HYPR.HYPRInstruction.of(operation));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
    }

    private void lowerIndexedCompoundAssignment(IAST access, IAST valueExpression,
                                                HYPR.HYPROpcode operation)
            throws HYPR.HYPRUnsupportedNodeException {
        int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
        int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
        int resultSlot = allocateSyntheticLocal("$hypr_chain_value_");
        lowerExpression(access.left);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
        lowerExpression((IAST) access.value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, indexSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
        lowerExpression(valueExpression);
        emit(HYPR.HYPRInstruction.of(operation));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private void lowerPropertyCompoundAssignment(IAST access, IAST valueExpression,
                                                 HYPR.HYPROpcode operation)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST property = (IAST) access.value;
        int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
        int resultSlot = allocateSyntheticLocal("$hypr_property_value_");
        lowerExpression(access.left);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY, propertyName(property), 0));
        lowerExpression(valueExpression);
        emit(HYPR.HYPRInstruction.of(operation));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, resultSlot));
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY,
                propertyName(property), 0));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private void lowerIndexAssignment(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        IAST access = statement.middle;
        if (access.left == null || !(access.value instanceof IAST)
                || !(statement.value instanceof IAST)) {
            throw unsupported(statement, "HYPR index assignment requires a collection and index");
        }
        lowerExpression(access.left);
        lowerExpression((IAST) access.value);
        lowerExpression((IAST) statement.value);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.SET_INDEX));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private void lowerPropertyAssignment(IAST statement)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST access = statement.middle;
        if (access.middle == null || !(access.value instanceof IAST)
                || !(statement.value instanceof IAST)) {
            throw unsupported(statement, "Incomplete HYPR property assignment");
        }
        IAST property = (IAST) access.value;
        lowerExpression(access.middle);
        lowerExpression((IAST) statement.value);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY,
                propertyName(property), 0));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
    }

    private void lowerWhile(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (!(statement.value instanceof IAST)) {
            throw unsupported(statement, "While loop has no condition");
        }
        int loopStart = instructions.size();
        lowerExpression((IAST) statement.value);
        int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        beginLoop();
        lowerStatements(statement.left);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerDoWhile(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (!(statement.value instanceof IAST)) {
            throw unsupported(statement, "Do-while loop has no condition");
        }
        int loopStart = instructions.size();
        beginLoop();
        lowerStatements(statement.left);
        lowerExpression((IAST) statement.value);
        int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerUntil(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (!(statement.value instanceof IAST)) {
            throw unsupported(statement, "Until loop has no condition");
        }
        int loopStart = instructions.size();
        lowerExpression((IAST) statement.value);
        int executeJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
        patchJump(executeJump, instructions.size());
        beginLoop();
        lowerStatements(statement.left);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerFor(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (statement.middle == null || statement.middle.left == null
                || !(statement.middle.value instanceof IAST) || !(statement.value instanceof IAST)) {
            throw unsupported(statement, "Incomplete counted for loop");
        }
        lowerStatement(statement.middle.left);
        int loopStart = instructions.size();
        lowerExpression((IAST) statement.value);
        int exitJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        beginLoop();
        lowerStatements(statement.left == null ? null : statement.left.next);
        lowerMutationExpression((IAST) statement.middle.value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerForTo(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (statement.middle == null || statement.middle.left == null
                || !(statement.value instanceof IAST)
                || !(((IAST) statement.value).value instanceof IAST)) {
            throw unsupported(statement, "Incomplete for-to loop");
        }
        IAST initialiser = statement.middle.left;
        if (initialiser.middle == null || initialiser.middle.type != VARIABLE) {
            throw unsupported(statement, "HYPR for-to requires a simple loop variable");
        }
        String variableName = initialiser.middle.id;
        Integer outerSlot = locals.get(variableName);
        int loopSlot = allocateSyntheticLocal("$hypr_for_" + variableName + "_");
        locals.put(variableName, loopSlot);

        int limitSlot = allocateSyntheticLocal("$hypr_limit");
        int ascendingSlot = allocateSyntheticLocal("$hypr_ascending");
        lowerStatement(initialiser);
        lowerExpression((IAST) ((IAST) statement.value).value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, limitSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, loopSlot));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, limitSlot));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LESS_THAN));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, ascendingSlot));

        int loopStart = instructions.size();
        int exitJump = emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.NUMERIC_RANGE_TEST,
                numericRangeSlots(loopSlot, limitSlot, ascendingSlot), 0));
        beginLoop();
        lowerStatements(statement.left == null ? null : statement.left.next);
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.NUMERIC_RANGE_STEP,
                numericRangeSlots(loopSlot, ascendingSlot), 0));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);

        if (outerSlot == null) {
            locals.remove(variableName);
            // The slots handed out above stay inside the frame.
            allocateSyntheticLocal("$hypr_for_end_");
        } else {
            locals.put(variableName, outerSlot);
        }
    }

    private void lowerEach(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (statement.left == null || statement.left.left == null
                || statement.left.middle == null) {
            throw unsupported(statement, "Incomplete HYPR for-each loop");
        }
        String itemName = statement.left.middle.value == null
                ? statement.left.middle.id : String.valueOf(statement.left.middle.value);
        Integer itemSlot = locals.get(itemName);
        if (itemSlot == null) {
            throw unsupported(statement, "HYPR for-each item is not local");
        }
        int iteratorSlot = allocateSyntheticLocal("$hypr_each_iterator");
        lowerExpression(statement.left.left);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.CREATE_ITERATOR));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, iteratorSlot));
        int loopStart = instructions.size();
        int exitJump = emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.ITERATOR_HAS_NEXT,
                String.valueOf(iteratorSlot), 0));
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.ITERATOR_NEXT,
                iteratorSlot + "\0" + itemSlot, 0));
        beginLoop();
        lowerStatements(statement.middle);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, loopStart));
        int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerMutationExpression(IAST expression)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST mutation = unwrapExpression(expression);
        if (mutation == null) {
            throw unsupported(expression, "Empty loop mutation");
        }
        lowerMutation(mutation);
    }

    private void lowerMutation(IAST mutation) throws HYPR.HYPRUnsupportedNodeException {
        boolean increment = mutation.type == POST_INCREMENT
                || mutation.type == PRE_INCREMENT;
        boolean decrement = mutation.type == POST_DECREMENT
                || mutation.type == PRE_DECREMENT;
        if ((!increment && !decrement) || mutation.left == null
                || mutation.left.type != VARIABLE) {
            throw unsupported(mutation, "Unsupported HYPR loop mutation");
        }
        if (mutation.left.id != null && mutation.left.id.contains("~")) {
            lowerVariable(mutation.left);
            emit(HYPR.HYPRInstruction.constant(new ZPENumber(Integer.valueOf(1))));
            emit(HYPR.HYPRInstruction.of(increment ? HYPR.HYPROpcode.ADD
                    : HYPR.HYPROpcode.SUBTRACT));
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_STATIC_PROPERTY,
                    mutation.left.id, 0));
            return;
        }
        Integer slot = locals.get(mutation.left.id);
        Integer argumentSlot = arguments.get(mutation.left.id);
        if (slot == null && argumentSlot != null) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT, argumentSlot));
            emit(HYPR.HYPRInstruction.constant(new ZPENumber(Integer.valueOf(1))));
            emit(HYPR.HYPRInstruction.of(increment ? HYPR.HYPROpcode.ADD
                    : HYPR.HYPROpcode.SUBTRACT));
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argumentSlot));
            return;
        }
        if (slot == null) {
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.LOAD_CAPTURE, mutation.left.id, 0));
            emit(HYPR.HYPRInstruction.constant(new ZPENumber(Integer.valueOf(1))));
            emit(HYPR.HYPRInstruction.of(increment ? HYPR.HYPROpcode.ADD
                    : HYPR.HYPROpcode.SUBTRACT));
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.STORE_CAPTURE, mutation.left.id, 0));
            return;
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, slot));
        emit(HYPR.HYPRInstruction.constant(new ZPENumber(Integer.valueOf(1))));
        emit(HYPR.HYPRInstruction.of(increment ? HYPR.HYPROpcode.ADD
                : HYPR.HYPROpcode.SUBTRACT));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, slot));
    }

    private int allocateSyntheticLocal(String prefix) {
        String name = prefix + locals.size();
        int slot = locals.size();
        locals.put(name, slot);
        return slot;
    }

    private String numericRangeSlots(int... slots) {
        StringBuilder operand = new StringBuilder();
        for (int index = 0; index < slots.length; index++) {
            if (index > 0) {
                operand.append('\0');
            }
            operand.append(slots[index]);
        }
        return operand.toString();
    }

    private void beginLoop() {
        breakJumps.push(new ArrayList<>());
    }

    private void endLoop(int breakTarget) {
        for (Integer breakJump : breakJumps.pop()) {
            patchJump(breakJump, breakTarget);
        }
    }

    private void lowerIf(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (!(statement.value instanceof IAST)) {
            throw unsupported(statement, "If statement has no condition");
        }
        List<Integer> endJumps = new ArrayList<>();
        lowerExpression((IAST) statement.value);
        int nextBranch = emit(HYPR.HYPRInstruction.withOperand(
                HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        lowerStatements(statement.left);
        endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
        patchJump(nextBranch, instructions.size());

        IAST elseBranch = statement.middle;
        while (elseBranch != null) {
            if (elseBranch.type == ELSE_IF) {
                if (!(elseBranch.value instanceof IAST)) {
                    throw unsupported(elseBranch, "Else-if branch has no condition");
                }
                lowerExpression((IAST) elseBranch.value);
                nextBranch = emit(HYPR.HYPRInstruction.withOperand(
                        HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
                lowerStatements(elseBranch.left);
                endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
                patchJump(nextBranch, instructions.size());
                elseBranch = elseBranch.next;
            } else {
                if (elseBranch.type == ELSE) {
                    lowerStatements(elseBranch.left);
                }
                break;
            }
        }
        int end = instructions.size();
        for (Integer endJump : endJumps) {
            patchJump(endJump, end);
        }
    }

    private void lowerWhen(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        int subjectSlot = allocateSyntheticLocal("$hypr_when_");
        lowerVariableByName(statement.id);
        emit(HYPR.HYPRInstruction.constant(new ZPEString("")));
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.CONCATENATE));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, subjectSlot));

        List<Integer> endJumps = new ArrayList<>();
        IAST branch = statement.value instanceof IAST ? (IAST) statement.value : null;
        while (branch != null) {
            if (branch.type != CASE) {
                throw unsupported(branch, "Unsupported HYPR when branch");
            }
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, subjectSlot));
            emit(HYPR.HYPRInstruction.constant(new ZPEString(String.valueOf(branch.value))));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.EQUAL));
            int nextBranch = emit(HYPR.HYPRInstruction.withOperand(
                    HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
            lowerStatements(branch.left);
            endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
            patchJump(nextBranch, instructions.size());
            branch = branch.next;
        }
        lowerStatements(statement.middle);
        int end = instructions.size();
        for (Integer endJump : endJumps) {
            patchJump(endJump, end);
        }
    }

    private void lowerMatch(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        if (!(statement.value instanceof IAST)) {
            throw unsupported(statement, "Match expression has no comparator");
        }
        int subjectSlot = allocateSyntheticLocal("$hypr_match_");
        lowerExpression((IAST) statement.value);
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, subjectSlot));
        List<Integer> endJumps = new ArrayList<>();
        IAST branch = statement.left;
        while (branch != null) {
            if (branch.left == null || branch.middle == null) {
                throw unsupported(branch, "Incomplete HYPR match branch");
            }
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, subjectSlot));
            lowerExpression(branch.left);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.EQUAL));
            int nextBranch = emit(HYPR.HYPRInstruction.withOperand(
                    HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
            lowerExpression(branch.middle);
            endJumps.add(emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0)));
            patchJump(nextBranch, instructions.size());
            branch = branch.next;
        }
        if (statement.middle != null && statement.middle.left != null) {
            lowerExpression(statement.middle.left);
        } else {
            emit(HYPR.HYPRInstruction.constant(null));
        }
        int end = instructions.size();
        for (Integer endJump : endJumps) {
            patchJump(endJump, end);
        }
    }

    private void lowerVariableByName(String name) {
        Integer argumentSlot = arguments.get(name);
        if (argumentSlot != null && !locals.containsKey(name)) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT,
                    argumentSlot));
            return;
        }
        Integer localSlot = locals.get(name);
        if (localSlot != null) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, localSlot));
            return;
        }
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.LOAD_CAPTURE, name, 0));
    }

    private void lowerPrint(IAST statement) throws HYPR.HYPRUnsupportedNodeException {
        int count = 0;
        IAST value = statement.left;
        while (value != null) {
            lowerExpression(value);
            count++;
            value = value.next;
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.PRINT, count));
    }

    private void lowerExpression(IAST expression) throws HYPR.HYPRUnsupportedNodeException {
        // Conditional expression: condition ? left.left : left.middle
        if ((expression.type == CONDITIONAL
                || expression.type == -8)
                && expression.left != null
                && expression.left.type == BRANCHES
                && expression.value instanceof IAST) {
            lowerExpression((IAST) expression.value);
            int elseBranch = emit(HYPR.HYPRInstruction.withOperand(
                    HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
            lowerExpression(expression.left.left);
            int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
            patchJump(elseBranch, instructions.size());
            lowerExpression(expression.left.middle);
            patchJump(endJump, instructions.size());
            return;
        }
        // Value with a fallback used when the value is undefined
        if ((expression.type == CONDITIONAL
                || expression.type == -8)
                && expression.left != null
                && expression.left.type == FALLBACK
                && expression.value instanceof IAST) {
            lowerExpression((IAST) expression.value);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.DUPLICATE));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_DEFINED));
            int fallbackJump = emit(HYPR.HYPRInstruction.withOperand(
                    HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
            int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
            patchJump(fallbackJump, instructions.size());
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
            lowerExpression(expression.left.left);
            patchJump(endJump, instructions.size());
            return;
        }
        IAST value = unwrapExpression(expression);
        if (value == null) {
            throw unsupported(expression, "Empty HYPR expression");
        }
        switch (value.type) {
            case INTEGER:
                emit(HYPR.HYPRInstruction.constant(new ZPENumber((Number) value.value)));
                break;
            case DOUBLE:
                emit(HYPR.HYPRInstruction.constant(new ZPENumber((Number) value.value)));
                break;
            case BOOLEAN:
                emit(HYPR.HYPRInstruction.constant(new ZPEBoolean(Boolean.parseBoolean(String.valueOf(value.value)))));
                break;
            case STRING:
                emit(HYPR.HYPRInstruction.constant(new ZPEString(String.valueOf(value.value))));
                break;
            case VARIABLE:
            case 87:
                lowerVariable(value);
                break;
            case ADD:
                lowerBinary(value, HYPR.HYPROpcode.ADD);
                break;
            case OBJECT_LITERAL:
                lowerObject(value);
                break;
            case LIST:
                lowerCollection(value, HYPR.HYPROpcode.CREATE_LIST);
                break;
            case MAP:
                lowerCollection(value, value.middle == null
                        ? HYPR.HYPROpcode.CREATE_MAP : HYPR.HYPROpcode.CREATE_ORDERED_MAP);
                break;
            case INDEX:
                if (value.left == null || !(value.value instanceof IAST)) {
                    throw unsupported(value, "Incomplete HYPR index accessor");
                }
                lowerExpression(value.left);
                lowerExpression((IAST) value.value);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
                break;
            case DOT:
                lowerDot(value);
                break;
            case NEW:
                lowerNew(value);
                break;
            case CALL:
                lowerCall(value);
                break;
            case SUBTRACT:
                lowerBinary(value, HYPR.HYPROpcode.SUBTRACT);
                break;
            case MULTIPLY:
                lowerBinary(value, HYPR.HYPROpcode.MULTIPLY);
                break;
            case DIVIDE:
                lowerBinary(value, HYPR.HYPROpcode.DIVIDE);
                break;
            case MODULO:
                lowerBinary(value, HYPR.HYPROpcode.MODULO);
                break;
            case POWER:
                lowerBinary(value, HYPR.HYPROpcode.POWER);
                break;
            case CONCATENATE:
                lowerBinary(value, HYPR.HYPROpcode.CONCATENATE);
                break;
            case EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.EQUAL);
                break;
            case NOT_EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.NOT_EQUAL);
                break;
            case EXACTLY_EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.EXACTLY_EQUAL);
                break;
            case EXACTLY_NOT_EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.EXACTLY_NOT_EQUAL);
                break;
            case GREATER_THAN:
                lowerBinary(value, HYPR.HYPROpcode.GREATER_THAN);
                break;
            case LESS_THAN:
                lowerBinary(value, HYPR.HYPROpcode.LESS_THAN);
                break;
            case GREATER_THAN_OR_EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.GREATER_THAN_OR_EQUAL);
                break;
            case LESS_THAN_OR_EQUAL:
                lowerBinary(value, HYPR.HYPROpcode.LESS_THAN_OR_EQUAL);
                break;
            case IS_SET:
                lowerIsSet(value);
                break;
            case FLOOR_DIVIDE:
                lowerBinary(value, HYPR.HYPROpcode.FLOOR_DIVIDE);
                break;
            case AND:
                lowerLogical(value, true);
                break;
            case OR:
                lowerLogical(value, false);
                break;
            case NOT:
                lowerNegation(value);
                break;
            case NEGATIVE:
                lowerNegative(value);
                break;
            case NULL:
                emit(HYPR.HYPRInstruction.constant(null));
                break;
            case UNDEFINED:
                emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
                break;
            case FUNCTION:
                lowerClosure(value);
                break;
            case PARENTHESES:
                if (!(value.value instanceof IAST)) {
                    throw unsupported(value, "Incomplete parenthesised HYPR expression");
                }
                lowerExpression((IAST) value.value);
                break;
            case CAST:
                if (value.left == null || value.middle == null) {
                    throw unsupported(value, "Incomplete HYPR cast expression");
                }
                lowerExpression(value.left);
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CAST, value.middle.type));
                break;
            case QUERY:
                lowerQuery(value);
                break;
            case TYPE_OF:
                if (!(value.value instanceof IAST)) {
                    throw unsupported(value, "Incomplete HYPR type expression");
                }
                lowerExpression((IAST) value.value);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.TYPE_NAME));
                break;
            case INSTANCE_OF:
                if (value.left == null || value.id == null) {
                    throw unsupported(value, "Incomplete HYPR type-of expression");
                }
                lowerExpression(value.left);
                emit(HYPR.HYPRInstruction.constant(new ZPEString(value.id)));
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                        "$hypr_is_type_of", 2));
                break;
            case TUPLE:
                lowerTuple(value);
                break;
            case COUNT:
                if (value.left == null) {
                    throw unsupported(value, "Incomplete HYPR count expression");
                }
                lowerExpression(value.left);
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "count", 1));
                break;
            case EMPTY:
                if (value.left == null) {
                    throw unsupported(value, "Incomplete HYPR empty expression");
                }
                lowerExpression(value.left);
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "empty", 1));
                break;
            case MATCH:
                lowerMatch(value);
                break;
            case THIS:
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL, "$hypr_this", 0));
                break;
            case SCOPE_RESOLUTION:
                lowerScopeResolution(value);
                break;
            case ARROW:
                lowerClosure(queryArrowAsFunction(value, "$hypr_arrow"));
                break;
            case FUNCTION_NAME:
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                        "$hypr_function_ref_" + value.id, 0));
                break;
            case PROPERTY_CHAIN:
                lowerPropertyAccess(value);
                break;
            case LAMBDA_CALL:
                lowerLambdaCall(value);
                break;
            default:
                throw unsupported(value, "Unsupported HYPR expression");
        }
    }

    private void lowerClosure(IAST function) throws HYPR.HYPRUnsupportedNodeException {
        Set<String> visibleVariables = new LinkedHashSet<>(enclosingVariables);
        visibleVariables.addAll(arguments.keySet());
        visibleVariables.addAll(locals.keySet());
        HYPR.HYPRExecutionPlan lowered =
                new HYPRIASTLowerer(visibleVariables).lowerFunction(function);
        LinkedHashSet<String> captures = new LinkedHashSet<>();
        for (HYPR.HYPRInstruction instruction : lowered.instructions()) {
            if (instruction.opcode() == HYPR.HYPROpcode.LOAD_CAPTURE
                    || instruction.opcode() == HYPR.HYPROpcode.STORE_CAPTURE
                    || instruction.opcode() == HYPR.HYPROpcode.IS_CAPTURE_SET
                    || instruction.opcode() == HYPR.HYPROpcode.UNSET_CAPTURE) {
                captures.add(instruction.name());
            }
        }
        for (String captureName : captures) {
            Integer capturedSlot = locals.get(captureName);
            if (capturedSlot != null) {
                capturedLocalSlots.add(capturedSlot);
            }
            lowerVariableByName(captureName);
        }
        int closureId = HYPRLambdaRegistry.register(lowered, new ArrayList<>(captures));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CREATE_CLOSURE, closureId));
    }

    private void lowerQuery(IAST query) throws HYPR.HYPRUnsupportedNodeException {
        if (query.left == null || !(query.value instanceof IAST)) {
            throw unsupported(query, "Incomplete ZEQL query");
        }
        lowerExpression(query.left);
        int flags = 0;
        if (query.middle != null) {
            lowerClosure(queryArrowAsFunction(query.middle, "$hypr_zeql_where"));
            flags |= 1;
        }
        lowerClosure(queryArrowAsFunction((IAST) query.value, "$hypr_zeql_select"));
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CREATE_QUERY, flags));
    }

    private IAST queryArrowAsFunction(IAST arrow, String name)
            throws HYPR.HYPRUnsupportedNodeException {
        if (arrow.type != ARROW || !(arrow.value instanceof IAST)
                || arrow.id == null || arrow.id.isEmpty()) {
            throw unsupported(arrow, "Invalid ZEQL query clause");
        }
        IAST function = new IAST();
        function.type = FUNCTION;
        function.id = name;
        IAST parameter = new IAST();
        parameter.type = VARIABLE;
        parameter.id = arrow.id;
        function.value = parameter;
        IAST returnValue = new IAST();
        returnValue.type = RETURN;
        returnValue.left = (IAST) arrow.value;
        function.left = returnValue;
        return function;
    }

    private void lowerLambdaCall(IAST call) throws HYPR.HYPRUnsupportedNodeException {
        if (call.left == null) {
            throw unsupported(call, "Incomplete HYPR lambda call");
        }
        lowerExpression(call.left);
        int count = 0;
        if (call.value instanceof IAST) {
            IAST argument = (IAST) call.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    count++;
                }
                argument = argument.next;
            }
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CALL_CLOSURE, count));
    }

    private void lowerCollection(IAST collection, HYPR.HYPROpcode opcode)
            throws HYPR.HYPRUnsupportedNodeException {
        int itemCount = 0;
        if (collection.value instanceof IAST) {
            IAST item = (IAST) collection.value;
            while (item != null) {
                IAST current = unwrapExpression(item);
                if (current != null && current.type != 19
                        && current.type != 20
                        && current.type != -1) {
                    lowerExpression(item);
                    itemCount++;
                }
                item = item.next;
            }
        }
        emit(HYPR.HYPRInstruction.withOperand(opcode, itemCount));
    }

    private void lowerTuple(IAST tuple) throws HYPR.HYPRUnsupportedNodeException {
        if (tuple.left != null) {
            StringBuilder metadata = new StringBuilder();
            IAST type = tuple.left;
            while (type != null) {
                metadata.append((char) (type.type & 0xff));
                type = type.next;
            }
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CREATE_TUPLE,
                    metadata.toString(), 0));
            return;
        }
        if (tuple.middle == null || tuple.id == null || tuple.id.isEmpty()) {
            throw unsupported(tuple, "Incomplete HYPR tuple expression");
        }
        lowerVariableByName(tuple.id);
        int count = 0;
        IAST value = tuple.middle;
        while (value != null) {
            lowerExpression(value);
            count++;
            value = value.next;
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.SET_TUPLE, count));
    }

    private void lowerIsSet(IAST isSet) throws HYPR.HYPRUnsupportedNodeException {
        if (isSet.left == null) {
            throw unsupported(isSet, "Incomplete HYPR is_set expression");
        }
        IAST target = unwrapExpression(isSet.left);
        if (target == null) {
            throw unsupported(isSet, "Incomplete HYPR is_set target");
        }
        if (target.type == VARIABLE || target.type == 87) {
            if (arguments.containsKey(target.id) || locals.containsKey(target.id)) {
                lowerVariable(target);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_SET));
            } else {
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.IS_CAPTURE_SET, target.id, 0));
            }
        } else if (target.type == INDEX && target.left != null
                && target.value instanceof IAST) {
            lowerExpression(target.left);
            lowerExpression((IAST) target.value);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_INDEX_SET));
        } else if (target.type == PROPERTY_CHAIN) {
            lowerPropertyAccess(target);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.IS_SET));
        } else {
            throw unsupported(target, "HYPR is_set requires a variable, index, or property");
        }
    }

    private void lowerUnset(IAST unset) throws HYPR.HYPRUnsupportedNodeException {
        IAST target = unset.left == null ? null : unwrapExpression(unset.left);
        if (target == null) {
            throw unsupported(unset, "Incomplete HYPR unset expression");
        }
        if (target.type == VARIABLE || target.type == 87) {
            Integer localSlot = locals.get(target.id);
            if (localSlot != null) {
                emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_LOCAL, localSlot));
                return;
            }
            Integer argumentSlot = arguments.get(target.id);
            if (argumentSlot != null) {
                emit(HYPR.HYPRInstruction.constant(ZPE.UNDEFINED));
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.STORE_ARGUMENT, argumentSlot));
                return;
            }
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.UNSET_CAPTURE, target.id, 0));
            return;
        }
        if (target.type == INDEX && target.left != null && target.value instanceof IAST) {
            lowerExpression(target.left);
            lowerExpression((IAST) target.value);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.UNSET_INDEX));
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.POP));
            return;
        }
        throw unsupported(target, "HYPR unset requires a variable or indexed collection");
    }

    private void lowerNegation(IAST negation) throws HYPR.HYPRUnsupportedNodeException {
        IAST operand = negation.value instanceof IAST ? (IAST) negation.value : negation.left;
        if (operand != null && operand.type == -6) {
            operand = operand.next;
        }
        if (operand == null) {
            throw unsupported(negation, "Incomplete HYPR negation");
        }
        lowerExpression(operand);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.LOGICAL_NOT));
    }

    private void lowerLogical(IAST expression, boolean conjunction)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST right = expression.middle != null ? expression.middle : expression.next;
        if (expression.left == null || right == null) {
            throw unsupported(expression, "Incomplete HYPR logical expression");
        }
        lowerExpression(expression.left);
        int shortCircuitJump = emit(HYPR.HYPRInstruction.withOperand(
                HYPR.HYPROpcode.JUMP_IF_FALSE, 0));
        if (conjunction) {
            lowerExpression(right);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.TO_BOOLEAN));
            int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
            patchJump(shortCircuitJump, instructions.size());
            emit(HYPR.HYPRInstruction.constant(ZPEBoolean.FALSE()));
            patchJump(endJump, instructions.size());
        } else {
            emit(HYPR.HYPRInstruction.constant(ZPEBoolean.TRUE()));
            int endJump = emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.JUMP, 0));
            patchJump(shortCircuitJump, instructions.size());
            lowerExpression(right);
            emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.TO_BOOLEAN));
            patchJump(endJump, instructions.size());
        }
    }

    private void lowerNegative(IAST negative) throws HYPR.HYPRUnsupportedNodeException {
        IAST operand = negative.value instanceof IAST ? (IAST) negative.value : negative.left;
        if (operand == null) {
            throw unsupported(negative, "Incomplete HYPR numeric negation");
        }
        lowerExpression(operand);
        emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.NEGATE));
    }

    private void lowerObject(IAST object) throws HYPR.HYPRUnsupportedNodeException {
        int fields = 0;
        if (object.value instanceof IAST) {
            IAST field = (IAST) object.value;
            while (field != null) {
                emit(HYPR.HYPRInstruction.constant(new ZPEString(field.id)));
                if (!(field.value instanceof IAST)) {
                    throw unsupported(field, "HYPR object property has no value");
                }
                lowerExpression((IAST) field.value);
                fields += 2;
                field = field.next;
            }
        }
        emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.CREATE_OBJECT, fields));
    }

    private void lowerCall(IAST call) throws HYPR.HYPRUnsupportedNodeException {
        int count = 0;
        if (call.value instanceof IAST) {
            IAST argument = (IAST) call.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    count++;
                }
                argument = argument.next;
            }
        }
        String name = call.id;
        int tilde = name == null ? -1 : name.lastIndexOf('~');
        if (tilde > 0) {
            name = "$hypr_static_" + name.substring(0, tilde) + "::" + name.substring(tilde + 1);
        }
        emit(HYPR.HYPRInstruction.named(
                !variadicFunction && count == arguments.size()
                        && functionName.equals(name) ? HYPR.HYPROpcode.SELF_CALL
                        : HYPR.HYPROpcode.CALL,
                name, count));
    }

    private void lowerScopeResolution(IAST scope) throws HYPR.HYPRUnsupportedNodeException {
        if (scope.left != null && scope.left.type == CALL) {
            IAST call = scope.left;
            int count = 0;
            if (call.value instanceof IAST) {
                IAST argument = (IAST) call.value;
                while (argument != null) {
                    if (argument.type != -6) {
                        lowerExpression(argument);
                        count++;
                    }
                    argument = argument.next;
                }
            }
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                    "$hypr_static_" + scope.id + "::" + call.id, count));
            return;
        }
        throw unsupported(scope, "HYPR static access requires a static method");
    }

    private void lowerDot(IAST dot) throws HYPR.HYPRUnsupportedNodeException {
        if (dot.left == null || !(dot.value instanceof IAST)) {
            throw unsupported(dot, "Incomplete HYPR member call");
        }
        IAST member = (IAST) dot.value;
        if (member.type == VARIABLE) {
            lowerExpression(dot.left);
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY,
                    propertyName(member), 0));
        } else if (member.type == ASSIGN
                && member.middle != null
                && member.middle.type == VARIABLE
                && member.value instanceof IAST) {
            lowerExpression(dot.left);
            lowerExpression((IAST) member.value);
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.SET_PROPERTY,
                    propertyName(member.middle), 0));
        } else if (member.type == CALL) {
            lowerExpression(dot.left);
            int count = 1;
            if (member.value instanceof IAST) {
                IAST argument = (IAST) member.value;
                while (argument != null) {
                    if (argument.type != -6) {
                        lowerExpression(argument);
                        count++;
                    }
                    argument = argument.next;
                }
            }
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                    "$hypr_member_" + member.id, count));
        } else {
            throw unsupported(dot, "Unsupported HYPR dot member");
        }
    }

    private void lowerNew(IAST creation) throws HYPR.HYPRUnsupportedNodeException {
        int count = 0;
        if (creation.value instanceof IAST) {
            IAST argument = (IAST) creation.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    count++;
                }
                argument = argument.next;
            }
        }
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                "$hypr_new_" + creation.id, count));
    }

    private void lowerPropertyAccess(IAST access) throws HYPR.HYPRUnsupportedNodeException {
        if (access.middle == null || !(access.value instanceof IAST)) {
            throw unsupported(access, "Incomplete HYPR property access");
        }
        boolean superAccess = access.middle.type == THIS
                && "super".equals(access.middle.id);
        lowerExpression(access.middle);
        IAST member = (IAST) access.value;
        while (member != null) {
            if (member.type == VARIABLE) {
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY,
                        propertyName(member), 0));
            } else if (member.type == CALL) {
                int count = 1;
                if (member.value instanceof IAST) {
                    IAST argument = (IAST) member.value;
                    while (argument != null) {
                        if (argument.type != -6) {
                            lowerExpression(argument);
                            count++;
                        }
                        argument = argument.next;
                    }
                }
                emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.CALL,
                        (superAccess ? "$hypr_super_member_" : "$hypr_member_") + member.id,
                        count));
            } else if (member.type == INDEX
                    && member.value instanceof IAST) {
                if (member.left != null && member.left.type == VARIABLE) {
                    emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_PROPERTY,
                            propertyName(member.left), 0));
                } else if (member.left != null) {
                    throw unsupported(member.left, "Unsupported indexed HYPR object property");
                }
                lowerExpression((IAST) member.value);
                emit(HYPR.HYPRInstruction.of(HYPR.HYPROpcode.GET_INDEX));
            } else {
                throw unsupported(member, "Unsupported HYPR object-property chain");
            }
            member = member.next;
        }
    }

    private String propertyName(IAST variable) {
        String name = variable.id == null ? "" : variable.id;
        return name.startsWith("$") ? name.substring(1) : name;
    }

    private void lowerVariable(IAST variable) throws HYPR.HYPRUnsupportedNodeException {
        if (variable.id != null && variable.id.contains("~")) {
            emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.GET_STATIC_PROPERTY,
                    variable.id, 0));
            return;
        }
        Integer argumentSlot = arguments.get(variable.id);
        // A for-to loop over a parameter reads its own loop slot.
        if (argumentSlot != null && !locals.containsKey(variable.id)) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT,
                    argumentSlot));
            return;
        }
        Integer localSlot = locals.get(variable.id);
        if (localSlot != null) {
            emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL, localSlot));
            return;
        }
        if (!variable.id.startsWith("$")) {
            Integer sigilLocalSlot = locals.get("$" + variable.id);
            if (sigilLocalSlot != null) {
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_LOCAL,
                        sigilLocalSlot));
                return;
            }
            Integer sigilArgumentSlot = arguments.get("$" + variable.id);
            if (sigilArgumentSlot != null) {
                emit(HYPR.HYPRInstruction.withOperand(HYPR.HYPROpcode.LOAD_ARGUMENT,
                        sigilArgumentSlot));
                return;
            }
        }
        emit(HYPR.HYPRInstruction.named(HYPR.HYPROpcode.LOAD_CAPTURE, variable.id, 0));
    }

    private void lowerBinary(IAST expression, HYPR.HYPROpcode opcode)
            throws HYPR.HYPRUnsupportedNodeException {
        IAST right = expression.middle != null ? expression.middle : expression.next;
        if (expression.left == null || right == null) {
            throw unsupported(expression, "Incomplete binary expression");
        }
        if (expression.middle == null && samePrecedence(expression, right)) {
            lowerExpression(expression.left);
            IAST current = expression;
            HYPR.HYPROpcode currentOpcode = opcode;
            while (samePrecedence(current, current.next)) {
                IAST next = current.next;
                if (next.left == null) {
                    throw unsupported(next, "Incomplete chained HYPR expression");
                }
                lowerExpression(next.left);
                emit(HYPR.HYPRInstruction.of(currentOpcode));
                current = next;
                currentOpcode = arithmeticOpcode(current);
            }
            if (current.next == null) {
                throw unsupported(current, "Incomplete chained HYPR expression");
            }
            lowerExpression(current.next);
            emit(HYPR.HYPRInstruction.of(currentOpcode));
            return;
        }
        lowerExpression(expression.left);
        lowerExpression(right);
        emit(HYPR.HYPRInstruction.of(opcode));
    }

    private boolean isArithmeticOperation(IAST operation) {
        return operation != null && (operation.type == ADD
                || operation.type == SUBTRACT
                || operation.type == MULTIPLY
                || operation.type == DIVIDE
                || operation.type == FLOOR_DIVIDE
                || operation.type == MODULO
                || operation.type == POWER
                || operation.type == CONCATENATE);
    }

    private boolean samePrecedence(IAST left, IAST right) {
        return isArithmeticOperation(left) && isArithmeticOperation(right)
                && arithmeticPrecedence(left.type) == arithmeticPrecedence(right.type);
    }

    private int arithmeticPrecedence(byte operation) {
        if (operation == MULTIPLY
                || operation == DIVIDE
                || operation == FLOOR_DIVIDE
                || operation == MODULO) {
            return 2;
        }
        return operation == ADD
                || operation == SUBTRACT ? 1 : 0;
    }

    private HYPR.HYPROpcode arithmeticOpcode(IAST operation)
            throws HYPR.HYPRUnsupportedNodeException {
        switch (operation.type) {
            case ADD:
                return HYPR.HYPROpcode.ADD;
            case SUBTRACT:
                return HYPR.HYPROpcode.SUBTRACT;
            case MULTIPLY:
                return HYPR.HYPROpcode.MULTIPLY;
            case DIVIDE:
                return HYPR.HYPROpcode.DIVIDE;
            case FLOOR_DIVIDE:
                return HYPR.HYPROpcode.FLOOR_DIVIDE;
            case MODULO:
                return HYPR.HYPROpcode.MODULO;
            case POWER:
                return HYPR.HYPROpcode.POWER;
            case CONCATENATE:
                return HYPR.HYPROpcode.CONCATENATE;
            default:
                throw unsupported(operation, "Unsupported chained HYPR operation");
        }
    }

    private IAST unwrapExpression(IAST expression) {
        IAST current = expression;
        while (current != null
                && (current.type == CONDITIONAL
                || current.type == -8)
                && current.value instanceof IAST) {
            current = (IAST) current.value;
        }
        return current;
    }

    private int emit(HYPR.HYPRInstruction instruction) {
        instructions.add(instruction);
        return instructions.size() - 1;
    }

    private void patchJump(int jumpIndex, int target) {
        HYPR.HYPRInstruction old = instructions.get(jumpIndex);
        if (old.name() != null) {
            instructions.set(jumpIndex, HYPR.HYPRInstruction.named(
                    old.opcode(), old.name(), target));
        } else {
            instructions.set(jumpIndex, HYPR.HYPRInstruction.withOperand(old.opcode(), target));
        }
    }

    private HYPR.HYPRUnsupportedNodeException unsupported(IAST node, String reason) {
        String descriptor = node == null
                ? "null"
                : new YASSByteCodes().symbolToString(node.type)
                + " at source offset " + node.programStart;
        return new HYPR.HYPRUnsupportedNodeException(reason + ": " + descriptor + ".");
    }
}
