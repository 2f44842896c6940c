package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR.HYPRCallTarget;
import solnotra.zpe.hypr.HYPR.HYPRExecutionPlan;
import solnotra.zpe.hypr.HYPR.HYPRInstruction;
import solnotra.zpe.hypr.HYPR.HYPROpcode;
import solnotra.zpe.hypr.HYPR.HYPRTargetCompiler;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * ASM-backed HYPR compiler that emits `HYPRCallTarget` classes directly.
 *
 * <p>The generated class keeps calls in the ZPE runtime and uses `HYPRFrame`
 * as the stable function-local frame representation across callbacks.</p>
 */
public final class HYPRJVMCompiler implements HYPRTargetCompiler, Opcodes {

    private static final AtomicLong CLASS_SEQUENCE = new AtomicLong();
    private static final String PACKAGE_NAME = "solnotra/zpe/hypr/";
    private static final String CALL_TARGET = Type.getInternalName(HYPRCallTarget.class);
    private static final String ZPE_TYPE = Type.getInternalName(ZPEType.class);
    private static final String RUNTIME = "solnotra/zpe/core/ZPERuntimeEnvironment";
    private static final String SUPPORT = Type.getInternalName(HYPRExecutionSupport.class);
    private static final String INVOKE_DESCRIPTOR = "(L" + RUNTIME + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";";
    private static final String INTEGRAL_SELF_METHOD = "$hyprIntegralSelf";
    private static final String INTEGRAL_PLAN_METHOD = "$hyprIntegralPlan";

    @Override
    public HYPRCallTarget compile(HYPRExecutionPlan plan) {
        try {
            return load(generate(plan));
        } catch (ReflectiveOperationException ex) {
            throw new ZPERuntimeException("HYPR could not load JIT code for `" + plan.functionName() + "`: " + ex.getMessage());
        }
    }

    /**
     * Defines a generated HYPR call target from bytecode.
     *
     * @param bytecode generated class bytes
     * @return instantiated target
     * @throws ReflectiveOperationException if class loading fails
     */
    public HYPRCallTarget load(byte[] bytecode) throws ReflectiveOperationException {
        HYPRGeneratedClassLoader loader = new HYPRGeneratedClassLoader(HYPRJVMCompiler.class.getClassLoader());
        return (HYPRCallTarget) loader.define(bytecode).getDeclaredConstructor().newInstance();
    }

    private static final class HYPRGeneratedClassLoader extends ClassLoader {
        HYPRGeneratedClassLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(byte[] bytecode) {
            return defineClass(null, bytecode, 0, bytecode.length);
        }
    }

    /**
     * Generates raw JVM bytecode for a plan.
     *
     * @param plan plan to compile
     * @return class bytes
     */
    public byte[] generate(HYPRExecutionPlan plan) {
        String internalName = PACKAGE_NAME + "HYPRGenerated$" + CLASS_SEQUENCE.incrementAndGet();
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);

        cw.visit(
                Opcodes.V11,
                ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC,
                internalName,
                null,
                "java/lang/Object",
                new String[]{CALL_TARGET}
        );

        emitConstructor(cw);
        boolean integralSelf = supportsIntegralSelf(plan);
        boolean integralPlan = !integralSelf && supportsIntegralPlan(plan);
        emitInvoke(cw, plan, internalName, integralSelf, integralPlan);
        if (integralSelf) {
            emitIntegralSelf(cw, plan, internalName);
        }
        if (integralPlan) {
            emitIntegralPlan(cw, plan);
        }

        cw.visitEnd();
        return cw.toByteArray();
    }

    private void emitConstructor(ClassWriter cw) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void emitInvoke(ClassWriter cw, HYPRExecutionPlan plan, String internalName, boolean integralSelf, boolean integralPlan) {
        MethodVisitor mv = cw.visitMethod(
                ACC_PUBLIC,
                "invoke",
                INVOKE_DESCRIPTOR,
                null,
                new String[]{"solnotra/zpe/core/exceptions/ExitHalt", "solnotra/zpe/core/exceptions/BreakPointHalt"}
        );
        mv.visitCode();

        mv.visitLdcInsn(plan.functionName());
        pushInt(mv, plan.argumentCount());
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "validateArgumentCount", "(Ljava/lang/String;I[L" + ZPE_TYPE + ";)V", false);

        if (integralSelf) {
            Label notIntegral = new Label();
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(ICONST_0);
            mv.visitInsn(AALOAD);
            mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isIntegralNumber", "(L" + ZPE_TYPE + ";)Z", false);
            mv.visitJumpInsn(IFEQ, notIntegral);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(ICONST_0);
            mv.visitInsn(AALOAD);
            mv.visitTypeInsn(CHECKCAST, Type.getInternalName(ZPENumber.class));
            mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ZPENumber.class), "longValue", "()J", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, INTEGRAL_SELF_METHOD, "(J)J", false);
            mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "integralNumber", "(J)L" + ZPE_TYPE + ";", false);
            mv.visitInsn(ARETURN);

            mv.visitLabel(notIntegral);
        }

        if (integralPlan) {
            Label notIntegral = new Label();
            for (int i = 0; i < plan.argumentCount(); i++) {
                mv.visitVarInsn(ALOAD, 2);
                pushInt(mv, i);
                mv.visitInsn(AALOAD);
                mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isIntegralNumber", "(L" + ZPE_TYPE + ";)Z", false);
                mv.visitJumpInsn(IFEQ, notIntegral);
            }
            mv.visitVarInsn(ALOAD, 0);
            for (int i = 0; i < plan.argumentCount(); i++) {
                mv.visitVarInsn(ALOAD, 2);
                pushInt(mv, i);
                mv.visitInsn(AALOAD);
                mv.visitTypeInsn(CHECKCAST, Type.getInternalName(ZPENumber.class));
                mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ZPENumber.class), "longValue", "()J", false);
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, INTEGRAL_PLAN_METHOD, integralPlanDescriptor(plan.argumentCount()), false);
            mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "integralNumber", "(J)L" + ZPE_TYPE + ";", false);
            mv.visitInsn(ARETURN);
            mv.visitLabel(notIntegral);
        }

        int localCount = plan.localCount();
        int localBase = 3;
        for (int i = 0; i < localCount; i++) {
            mv.visitInsn(ACONST_NULL);
            mv.visitVarInsn(ASTORE, localBase + i);
        }
        int frameSlot = localBase + localCount;
        int boundFrameSlot = frameSlot + 1;
        int scratchSlot = boundFrameSlot + 1;

        mv.visitTypeInsn(NEW, Type.getInternalName(HYPRFrame.class));
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 2);
        pushInt(mv, localCount);
        mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(HYPRFrame.class), "<init>", "([L" + ZPE_TYPE + ";I)V", false);
        mv.visitInsn(DUP);
        mv.visitVarInsn(ASTORE, frameSlot);
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "bindFrame", "(L" + Type.getInternalName(HYPRFrame.class) + ";)L" + Type.getInternalName(HYPRFrame.class) + ";", false);
        mv.visitVarInsn(ASTORE, boundFrameSlot);

        List<HYPRInstruction> instructions = plan.instructions();
        Label[] labels = new Label[instructions.size() + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }
        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label tryHandler = new Label();
        emitExceptionHandlers(mv, instructions, labels);
        mv.visitTryCatchBlock(tryStart, tryEnd, tryHandler, null);
        mv.visitLabel(tryStart);

        for (int ip = 0; ip < instructions.size(); ip++) {
            mv.visitLabel(labels[ip]);
            HYPRInstruction instruction = instructions.get(ip);
            switch (instruction.opcode()) {
                case CONSTANT -> emitConstant(mv, instruction.constant());
                case LOAD_ARGUMENT -> {
                    mv.visitVarInsn(ALOAD, 2);
                    pushInt(mv, instruction.operand());
                    mv.visitInsn(AALOAD);
                }
                case STORE_ARGUMENT -> {
                    mv.visitVarInsn(ASTORE, scratchSlot);
                    mv.visitVarInsn(ALOAD, 2);
                    pushInt(mv, instruction.operand());
                    mv.visitVarInsn(ALOAD, scratchSlot);
                    mv.visitInsn(AASTORE);
                }
                case LOAD_LOCAL -> mv.visitVarInsn(ALOAD, localBase + instruction.operand());
                case STORE_LOCAL -> {
                    mv.visitVarInsn(ASTORE, localBase + instruction.operand());
                    if (plan.isLocalCaptured(instruction.operand())) {
                        mv.visitLdcInsn(plan.localName(instruction.operand()));
                        mv.visitVarInsn(ALOAD, localBase + instruction.operand());
                        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setCaptured", "(Ljava/lang/String;L" + ZPE_TYPE + ";)V", false);
                    }
                }
                case LOAD_CAPTURE -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "getCaptured", "(Ljava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case STORE_CAPTURE -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitInsn(SWAP);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setCaptured", "(Ljava/lang/String;L" + ZPE_TYPE + ";)V", false);
                }
                case GET_STATIC_PROPERTY -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "getStaticProperty", "(Ljava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case SET_STATIC_PROPERTY -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitInsn(SWAP);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setStaticProperty", "(Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                }
                case COPY_VALUE -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "copyValue", "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                case CHECK_TYPE -> {
                    pushInt(mv, instruction.operand());
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "checkType", "(L" + ZPE_TYPE + ";ILjava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case CHECK_PARAMETER_TYPE -> {
                    pushInt(mv, instruction.operand());
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "checkParameterType", "(L" + ZPE_TYPE + ";ILjava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case CHECK_RETURN_TYPE -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "checkReturnType", "(L" + ZPE_TYPE + ";Ljava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case TYPE_NAME -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "yassTypeName", "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEString.class) + ";", false);
                case CAST -> {
                    pushInt(mv, instruction.operand());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "cast", "(L" + ZPE_TYPE + ";I)L" + ZPE_TYPE + ";", false);
                }
                case DUPLICATE -> mv.visitInsn(DUP);
                case IS_DEFINED -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isDefined", "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
                case ADD -> emitBinaryCall(mv, "add", ZPE_TYPE);
                case SUBTRACT -> emitBinaryCall(mv, "subtract", ZPE_TYPE);
                case MULTIPLY -> emitBinaryCall(mv, "multiply", ZPE_TYPE);
                case DIVIDE -> emitBinaryCall(mv, "divide", ZPE_TYPE);
                case FLOOR_DIVIDE -> emitBinaryCall(mv, "floorDivide", ZPE_TYPE);
                case MODULO -> emitBinaryCall(mv, "modulo", ZPE_TYPE);
                case POWER -> emitBinaryCall(mv, "power", ZPE_TYPE);
                case CONCATENATE -> emitBinaryCall(mv, "concatenate", ZPE_TYPE);
                case EQUAL -> emitBinaryCall(mv, "equal", Type.getInternalName(ZPEBoolean.class));
                case NOT_EQUAL -> emitBinaryCall(mv, "notEqual", Type.getInternalName(ZPEBoolean.class));
                case EXACTLY_EQUAL -> emitBinaryCall(mv, "exactlyEqual", Type.getInternalName(ZPEBoolean.class));
                case EXACTLY_NOT_EQUAL -> emitBinaryCall(mv, "exactlyNotEqual", Type.getInternalName(ZPEBoolean.class));
                case LESS_THAN -> emitBinaryCall(mv, "lessThan", Type.getInternalName(ZPEBoolean.class));
                case LESS_THAN_OR_EQUAL -> emitBinaryCall(mv, "lessThanOrEqual", Type.getInternalName(ZPEBoolean.class));
                case GREATER_THAN -> emitBinaryCall(mv, "greaterThan", Type.getInternalName(ZPEBoolean.class));
                case GREATER_THAN_OR_EQUAL -> emitBinaryCall(mv, "greaterThanOrEqual", Type.getInternalName(ZPEBoolean.class));
                case LOGICAL_AND -> emitBinaryCall(mv, "logicalAnd", Type.getInternalName(ZPEBoolean.class));
                case LOGICAL_OR -> emitBinaryCall(mv, "logicalOr", Type.getInternalName(ZPEBoolean.class));
                case LOGICAL_NOT -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "logicalNot", "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
                case TO_BOOLEAN -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "toBoolean", "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
                case NEGATE -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "negate", "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                case CREATE_LIST -> emitValueArrayCall(mv, instruction.operand(), scratchSlot, "createList");
                case CREATE_MAP -> emitValueArrayCall(mv, instruction.operand(), scratchSlot, "createMap");
                case CREATE_ORDERED_MAP -> emitValueArrayCall(mv, instruction.operand(), scratchSlot, "createOrderedMap");
                case CREATE_OBJECT -> emitValueArrayCall(mv, instruction.operand(), scratchSlot, "createObject");
                case CREATE_TUPLE -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "createTuple", "(Ljava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case SET_TUPLE -> emitTupleValuesCall(mv, instruction.operand(), scratchSlot);
                case CREATE_CLOSURE -> emitCreateClosure(mv, instruction.operand(), scratchSlot);
                case CREATE_QUERY -> emitCreateQuery(mv, instruction.operand(), scratchSlot);
                case CALL_CLOSURE -> {
                    emitClosureCall(mv, instruction.operand(), scratchSlot);
                    mv.visitVarInsn(ASTORE, scratchSlot);
                    emitCapturedToLocals(mv, plan, localBase);
                    mv.visitVarInsn(ALOAD, scratchSlot);
                }
                case UNPACK -> emitUnpack(mv, instruction.operand(), scratchSlot);
                case IS_SET -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isSet", "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
                case IS_CAPTURE_SET -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isCapturedSet", "(Ljava/lang/String;)L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
                }
                case IS_INDEX_SET -> emitBinaryCall(mv, "isIndexSet", Type.getInternalName(ZPEBoolean.class));
                case UNSET_CAPTURE -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "unsetCaptured", "(Ljava/lang/String;)V", false);
                }
                case UNSET_INDEX -> emitBinaryCall(mv, "unsetIndex", Type.getInternalName(ZPEBoolean.class));
                case RUNTIME_BLOCK -> {
                    emitLocalsToFrame(mv, plan.localCount(), localBase, frameSlot);
                    mv.visitVarInsn(ALOAD, 1);
                    pushInt(mv, instruction.operand());
                    mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(HYPRRuntimeBridge.class), "runBlock", "(L" + RUNTIME + ";I)L" + ZPE_TYPE + ";", false);
                    mv.visitVarInsn(ASTORE, scratchSlot);
                    emitFrameToLocals(mv, plan.localCount(), localBase, frameSlot);
                    mv.visitVarInsn(ALOAD, scratchSlot);
                }
                case TRY_START -> {
                }
                case CATCH -> {
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "createException", "(Ljava/lang/Throwable;L" + RUNTIME + ";)L" + ZPE_TYPE + ";", false);
                    mv.visitVarInsn(ASTORE, localBase + instruction.operand());
                    if (plan.isLocalCaptured(instruction.operand())) {
                        mv.visitLdcInsn(plan.localName(instruction.operand()));
                        mv.visitVarInsn(ALOAD, localBase + instruction.operand());
                        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setCaptured", "(Ljava/lang/String;L" + ZPE_TYPE + ";)V", false);
                    }
                }
                case GET_INDEX -> emitBinaryCall(mv, "getIndex", ZPE_TYPE);
                case SET_INDEX -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setIndex", "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                case GET_PROPERTY -> {
                    mv.visitLdcInsn(instruction.name());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "getProperty", "(L" + ZPE_TYPE + ";Ljava/lang/String;)L" + ZPE_TYPE + ";", false);
                }
                case SET_PROPERTY -> {
                    mv.visitVarInsn(ASTORE, scratchSlot);
                    mv.visitLdcInsn(instruction.name());
                    mv.visitVarInsn(ALOAD, scratchSlot);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setProperty", "(L" + ZPE_TYPE + ";Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                }
                case CALL -> emitCall(mv, instruction.name(), instruction.operand(), scratchSlot);
                case SELF_CALL -> {
                    if (supportsDirectSelfCalls(plan)) {
                        emitSelfCall(mv, internalName, instruction.operand(), scratchSlot);
                    } else {
                        emitCall(mv, instruction.name(), instruction.operand(), scratchSlot);
                    }
                }
                case JUMP -> mv.visitJumpInsn(GOTO, labels[instruction.operand()]);
                case JUMP_IF_FALSE -> {
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "isTruthy", "(L" + ZPE_TYPE + ";)Z", false);
                    mv.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                }
                case NUMERIC_RANGE_TEST -> {
                    int[] slots = numericRangeSlots(instruction.name(), 3);
                    mv.visitVarInsn(ALOAD, localBase + slots[0]);
                    mv.visitVarInsn(ALOAD, localBase + slots[1]);
                    mv.visitVarInsn(ALOAD, localBase + slots[2]);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "numericRangeContinues", "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)Z", false);
                    mv.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                }
                case NUMERIC_RANGE_STEP -> {
                    int[] slots = numericRangeSlots(instruction.name(), 2);
                    mv.visitVarInsn(ALOAD, localBase + slots[0]);
                    mv.visitVarInsn(ALOAD, localBase + slots[1]);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "numericRangeStepInPlace", "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                    mv.visitVarInsn(ASTORE, localBase + slots[0]);
                    if (plan.isLocalCaptured(slots[0])) {
                        mv.visitLdcInsn(plan.localName(slots[0]));
                        mv.visitVarInsn(ALOAD, localBase + slots[0]);
                        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setCaptured", "(Ljava/lang/String;L" + ZPE_TYPE + ";)V", false);
                    }
                }
                case CREATE_ITERATOR -> mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "createIterator", "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                case ITERATOR_HAS_NEXT -> {
                    int[] slots = numericRangeSlots(instruction.name(), 1);
                    mv.visitVarInsn(ALOAD, localBase + slots[0]);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "iteratorHasNext", "(L" + ZPE_TYPE + ";)Z", false);
                    mv.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                }
                case ITERATOR_NEXT -> {
                    int[] slots = numericRangeSlots(instruction.name(), 2);
                    mv.visitVarInsn(ALOAD, localBase + slots[0]);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "iteratorNext", "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
                    mv.visitVarInsn(ASTORE, localBase + slots[1]);
                    if (plan.isLocalCaptured(slots[1])) {
                        mv.visitLdcInsn(plan.localName(slots[1]));
                        mv.visitVarInsn(ALOAD, localBase + slots[1]);
                        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setCaptured", "(Ljava/lang/String;L" + ZPE_TYPE + ";)V", false);
                    }
                }
                case ASSERT -> {
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitInsn(SWAP);
                    mv.visitLdcInsn(instruction.name());
                    pushInt(mv, instruction.operand());
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "assertValue", "(L" + RUNTIME + ";L" + ZPE_TYPE + ";Ljava/lang/String;I)V", false);
                }
                case BREAKPOINT -> {
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "breakpoint", "(L" + RUNTIME + ";)V", false);
                }
                case POP -> mv.visitInsn(POP);
                case PRINT -> emitPrint(mv, instruction.operand(), scratchSlot);
                case RETURN -> {
                    mv.visitVarInsn(ASTORE, scratchSlot);
                    emitRestoreFrame(mv, boundFrameSlot);
                    mv.visitVarInsn(ALOAD, scratchSlot);
                    mv.visitInsn(ARETURN);
                }
                default -> throw new IllegalArgumentException("Unsupported JVM HYPR opcode " + instruction.opcode() + ".");
            }
        }

        mv.visitLabel(labels[instructions.size()]);
        mv.visitLabel(tryEnd);
        emitRestoreFrame(mv, boundFrameSlot);
        mv.visitFieldInsn(GETSTATIC, Type.getInternalName(ZPE.class), "UNDEFINED", "L" + Type.getInternalName(Undefined.class) + ";");
        mv.visitInsn(ARETURN);

        mv.visitLabel(tryHandler);
        mv.visitVarInsn(ASTORE, scratchSlot);
        emitRestoreFrame(mv, boundFrameSlot);
        mv.visitVarInsn(ALOAD, scratchSlot);
        mv.visitInsn(ATHROW);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void emitIntegralSelf(ClassWriter cw, HYPRExecutionPlan plan, String internalName) {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE | ACC_FINAL, INTEGRAL_SELF_METHOD, "(J)J", null, null);
        mv.visitCode();
        List<HYPRInstruction> instructions = plan.instructions();
        Label[] labels = new Label[instructions.size() + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }
        int scratchSlot = 3;

        for (int ip = 0; ip < instructions.size(); ip++) {
            mv.visitLabel(labels[ip]);
            HYPRInstruction instruction = instructions.get(ip);
            switch (instruction.opcode()) {
                case CONSTANT -> mv.visitLdcInsn(((ZPENumber) instruction.constant()).longValue());
                case LOAD_ARGUMENT -> mv.visitVarInsn(LLOAD, 1);
                case STORE_ARGUMENT -> mv.visitVarInsn(LSTORE, 1);
                case CHECK_PARAMETER_TYPE, CHECK_RETURN_TYPE -> {
                }
                case ADD -> mv.visitInsn(LADD);
                case SUBTRACT -> mv.visitInsn(LSUB);
                case MULTIPLY -> mv.visitInsn(LMUL);
                case EQUAL, EXACTLY_EQUAL -> emitIntegralComparison(mv, IFNE);
                case NOT_EQUAL, EXACTLY_NOT_EQUAL -> emitIntegralComparison(mv, IFEQ);
                case LESS_THAN -> emitIntegralComparison(mv, IFGE);
                case LESS_THAN_OR_EQUAL -> emitIntegralComparison(mv, IFGT);
                case GREATER_THAN -> emitIntegralComparison(mv, IFLE);
                case GREATER_THAN_OR_EQUAL -> emitIntegralComparison(mv, IFLT);
                case NEGATE -> mv.visitInsn(LNEG);
                case SELF_CALL -> {
                    mv.visitVarInsn(LSTORE, scratchSlot);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitVarInsn(LLOAD, scratchSlot);
                    mv.visitMethodInsn(INVOKEVIRTUAL, internalName, INTEGRAL_SELF_METHOD, "(J)J", false);
                }
                case JUMP -> mv.visitJumpInsn(GOTO, labels[instruction.operand()]);
                case JUMP_IF_FALSE -> {
                    mv.visitInsn(LCONST_0);
                    mv.visitInsn(LCMP);
                    mv.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                }
                case POP -> mv.visitInsn(POP2);
                case RETURN -> mv.visitInsn(LRETURN);
                default -> throw new IllegalArgumentException("Unsupported integral HYPR opcode " + instruction.opcode());
            }
        }

        mv.visitLabel(labels[instructions.size()]);
        mv.visitInsn(LCONST_0);
        mv.visitInsn(LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void emitIntegralPlan(ClassWriter cw, HYPRExecutionPlan plan) {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE | ACC_FINAL, INTEGRAL_PLAN_METHOD, integralPlanDescriptor(plan.argumentCount()), null, null);
        mv.visitCode();
        List<HYPRInstruction> instructions = plan.instructions();
        Label[] labels = new Label[instructions.size() + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }

        int nextSlot = 1;
        int[] argumentSlots = new int[plan.argumentCount()];
        for (int i = 0; i < argumentSlots.length; i++) {
            argumentSlots[i] = nextSlot;
            nextSlot += 2;
        }
        int[] localSlots = new int[plan.localCount()];
        for (int i = 0; i < localSlots.length; i++) {
            localSlots[i] = nextSlot;
            mv.visitInsn(LCONST_0);
            mv.visitVarInsn(LSTORE, nextSlot);
            nextSlot += 2;
        }

        for (int ip = 0; ip < instructions.size(); ip++) {
            mv.visitLabel(labels[ip]);
            HYPRInstruction instruction = instructions.get(ip);
            switch (instruction.opcode()) {
                case CONSTANT -> mv.visitLdcInsn(((ZPENumber) instruction.constant()).longValue());
                case LOAD_ARGUMENT -> mv.visitVarInsn(LLOAD, argumentSlots[instruction.operand()]);
                case STORE_ARGUMENT -> mv.visitVarInsn(LSTORE, argumentSlots[instruction.operand()]);
                case LOAD_LOCAL -> mv.visitVarInsn(LLOAD, localSlots[instruction.operand()]);
                case STORE_LOCAL -> mv.visitVarInsn(LSTORE, localSlots[instruction.operand()]);
                case CHECK_PARAMETER_TYPE, CHECK_RETURN_TYPE -> {
                }
                case ADD -> mv.visitInsn(LADD);
                case SUBTRACT -> mv.visitInsn(LSUB);
                case MULTIPLY -> mv.visitInsn(LMUL);
                case MODULO -> mv.visitInsn(LREM);
                case EQUAL, EXACTLY_EQUAL -> emitIntegralComparison(mv, IFNE);
                case NOT_EQUAL, EXACTLY_NOT_EQUAL -> emitIntegralComparison(mv, IFEQ);
                case LESS_THAN -> emitIntegralComparison(mv, IFGE);
                case LESS_THAN_OR_EQUAL -> emitIntegralComparison(mv, IFGT);
                case GREATER_THAN -> emitIntegralComparison(mv, IFLE);
                case GREATER_THAN_OR_EQUAL -> emitIntegralComparison(mv, IFLT);
                case NEGATE -> mv.visitInsn(LNEG);
                case JUMP -> mv.visitJumpInsn(GOTO, labels[instruction.operand()]);
                case JUMP_IF_FALSE -> {
                    mv.visitInsn(LCONST_0);
                    mv.visitInsn(LCMP);
                    mv.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                }
                case POP -> mv.visitInsn(POP2);
                case RETURN -> mv.visitInsn(LRETURN);
                default -> throw new IllegalArgumentException("Unsupported integral HYPR plan opcode " + instruction.opcode());
            }
        }

        mv.visitLabel(labels[instructions.size()]);
        mv.visitInsn(LCONST_0);
        mv.visitInsn(LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private String integralPlanDescriptor(int argumentCount) {
        StringBuilder descriptor = new StringBuilder("(");
        for (int i = 0; i < argumentCount; i++) {
            descriptor.append('J');
        }
        descriptor.append(")J");
        return descriptor.toString();
    }

    private boolean supportsIntegralPlan(HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return false;
        }
        List<HYPRInstruction> instructions = plan.instructions();
        for (int ip = 0; ip < instructions.size(); ip++) {
            HYPRInstruction instruction = instructions.get(ip);
            switch (instruction.opcode()) {
                case CONSTANT -> {
                    if (!(instruction.constant() instanceof ZPENumber) || !HYPRExecutionSupport.isIntegralNumber(instruction.constant())) {
                        return false;
                    }
                }
                case LOAD_ARGUMENT, STORE_ARGUMENT, LOAD_LOCAL, STORE_LOCAL, ADD, SUBTRACT, MULTIPLY, MODULO, NEGATE,
                     JUMP, JUMP_IF_FALSE, POP, RETURN -> {
                }
                case CHECK_PARAMETER_TYPE -> {
                    if (instruction.operand() != 'x') {
                        return false;
                    }
                }
                case CHECK_RETURN_TYPE -> {
                    if (!acceptsIntegralReturn(instruction.name())) {
                        return false;
                    }
                }
                case EQUAL, NOT_EQUAL, EXACTLY_EQUAL, EXACTLY_NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
                     GREATER_THAN, GREATER_THAN_OR_EQUAL -> {
                    if (ip + 1 >= instructions.size() || instructions.get(ip + 1).opcode() != HYPROpcode.JUMP_IF_FALSE) {
                        return false;
                    }
                }
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean acceptsIntegralReturn(String metadata) {
        if (metadata == null) {
            return true;
        }
        int firstSeparator = metadata.indexOf('\u0000');
        int secondSeparator = firstSeparator < 0 ? -1 : metadata.indexOf('\u0000', firstSeparator + 1);
        if (firstSeparator < 0 || secondSeparator < 0) {
            return false;
        }
        String allowedTypes = metadata.substring(firstSeparator + 1, secondSeparator);
        for (int i = 0; i < allowedTypes.length(); i++) {
            if ((byte) allowedTypes.charAt(i) == 'x') {
                return true;
            }
            if ((byte) allowedTypes.charAt(i) == 'v') {
                return true;
            }
        }
        return false;
    }

    private void emitIntegralComparison(MethodVisitor mv, int branchOpcode) {
        // branchOpcode tests the inverse condition: taking it yields 0L, falling through yields 1L
        Label falseLabel = new Label();
        Label endLabel = new Label();
        mv.visitInsn(LCMP);
        mv.visitJumpInsn(branchOpcode, falseLabel);
        mv.visitInsn(LCONST_1);
        mv.visitJumpInsn(GOTO, endLabel);
        mv.visitLabel(falseLabel);
        mv.visitInsn(LCONST_0);
        mv.visitLabel(endLabel);
    }

    private boolean supportsIntegralSelf(HYPRExecutionPlan plan) {
        if (plan.argumentCount() != 1 || plan.localCount() != 0 || !supportsDirectSelfCalls(plan)) {
            return false;
        }
        boolean usesSelfCall = false;
        for (HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case CONSTANT -> {
                    if (!(instruction.constant() instanceof ZPENumber) || !HYPRExecutionSupport.isIntegralNumber(instruction.constant())) {
                        return false;
                    }
                }
                case LOAD_ARGUMENT, STORE_ARGUMENT, ADD, SUBTRACT, MULTIPLY, EQUAL, NOT_EQUAL, EXACTLY_EQUAL,
                     EXACTLY_NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL,
                     NEGATE, JUMP, JUMP_IF_FALSE,
                     POP, RETURN -> {
                }
                case CHECK_PARAMETER_TYPE -> {
                    if (instruction.operand() != 'x') {
                        return false;
                    }
                }
                case CHECK_RETURN_TYPE -> {
                    if (!acceptsIntegralReturn(instruction.name())) {
                        return false;
                    }
                }
                case SELF_CALL -> {
                    if (instruction.operand() != 1) {
                        return false;
                    }
                    usesSelfCall = true;
                }
                default -> {
                    return false;
                }
            }
        }
        return usesSelfCall;
    }

    private void emitUnpack(MethodVisitor mv, int count, int arraySlot) {
        pushInt(mv, count);
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "unpack", "(L" + ZPE_TYPE + ";I)[L" + ZPE_TYPE + ";", false);
        mv.visitVarInsn(ASTORE, arraySlot);
        for (int i = 0; i < count; i++) {
            mv.visitVarInsn(ALOAD, arraySlot);
            pushInt(mv, i);
            mv.visitInsn(AALOAD);
        }
    }

    private int[] numericRangeSlots(String metadata, int expectedCount) {
        String[] parts = metadata == null ? new String[0] : metadata.split("\\u0000", -1);
        if (parts.length != expectedCount) {
            throw new IllegalArgumentException("Invalid HYPR numeric range instruction.");
        }
        int[] slots = new int[expectedCount];
        try {
            for (int i = 0; i < expectedCount; i++) {
                slots[i] = Integer.parseInt(parts[i]);
            }
            return slots;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid HYPR numeric range instruction.", ex);
        }
    }

    private void emitCapturedToLocals(MethodVisitor mv, HYPRExecutionPlan plan, int localBase) {
        for (int slot : plan.capturedLocalSlots()) {
            mv.visitLdcInsn(plan.localName(slot));
            mv.visitVarInsn(ALOAD, localBase + slot);
            mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "capturedOr", "(Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
            mv.visitVarInsn(ASTORE, localBase + slot);
        }
    }

    private void emitCreateClosure(MethodVisitor mv, int lambdaId, int scratchSlot) {
        HYPRLambdaRegistry.LambdaDefinition definition = HYPRLambdaRegistry.get(lambdaId);
        if (definition == null) {
            throw new IllegalArgumentException("HYPR closure definition is unavailable.");
        }
        int count = definition.captures.size();
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, scratchSlot + i);
        }
        pushInt(mv, lambdaId);
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, scratchSlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "createClosure", "(I[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
    }

    private void emitCreateQuery(MethodVisitor mv, int flags, int scratchSlot) {
        mv.visitVarInsn(ASTORE, scratchSlot + 2);
        if (flags != 0) {
            mv.visitVarInsn(ASTORE, scratchSlot + 1);
        } else {
            mv.visitInsn(ACONST_NULL);
            mv.visitVarInsn(ASTORE, scratchSlot + 1);
        }
        mv.visitVarInsn(ASTORE, scratchSlot);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, scratchSlot);
        mv.visitVarInsn(ALOAD, scratchSlot + 1);
        mv.visitVarInsn(ALOAD, scratchSlot + 2);
        mv.visitMethodInsn(
                INVOKESTATIC,
                SUPPORT,
                "createQuery",
                "(L" + RUNTIME + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                false
        );
    }

    private void emitClosureCall(MethodVisitor mv, int count, int argumentsSlot) {
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, argumentsSlot + i);
        }
        int callableSlot = argumentsSlot + count;
        mv.visitVarInsn(ASTORE, callableSlot);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, callableSlot);
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, argumentsSlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(
                INVOKESTATIC,
                SUPPORT,
                "callClosure",
                "(L" + RUNTIME + ";L" + ZPE_TYPE + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                false
        );
    }

    private void emitExceptionHandlers(MethodVisitor mv, List<HYPRInstruction> instructions, Label[] labels) {
        String runtimeException = Type.getInternalName(ZPERuntimeException.class);
        String indexException = Type.getInternalName(IndexOutOfBoundsException.class);
        for (int ip = instructions.size() - 1; ip >= 0; ip--) {
            HYPRInstruction instruction = instructions.get(ip);
            if (instruction.opcode() != HYPROpcode.TRY_START) {
                continue;
            }
            Label start = labels[ip + 1];
            Label handler = labels[instruction.operand()];
            mv.visitTryCatchBlock(start, handler, handler, runtimeException);
            mv.visitTryCatchBlock(start, handler, handler, indexException);
        }
    }

    private void emitLocalsToFrame(MethodVisitor mv, int localCount, int localBase, int frameSlot) {
        for (int i = 0; i < localCount; i++) {
            mv.visitVarInsn(ALOAD, frameSlot);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, localBase + i);
            mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(HYPRFrame.class), "setLocal", "(IL" + ZPE_TYPE + ";)V", false);
        }
    }

    private void emitFrameToLocals(MethodVisitor mv, int localCount, int localBase, int frameSlot) {
        for (int i = 0; i < localCount; i++) {
            mv.visitVarInsn(ALOAD, frameSlot);
            pushInt(mv, i);
            mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(HYPRFrame.class), "local", "(I)L" + ZPE_TYPE + ";", false);
            mv.visitVarInsn(ASTORE, localBase + i);
        }
    }

    private void emitRestoreFrame(MethodVisitor mv, int frameSlot) {
        mv.visitVarInsn(ALOAD, frameSlot);
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "restoreFrame", "(L" + Type.getInternalName(HYPRFrame.class) + ";)V", false);
    }

    private void emitPrint(MethodVisitor mv, int count, int arraySlot) {
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, arraySlot + i);
        }
        mv.visitVarInsn(ALOAD, 1);
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, arraySlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "print", "(L" + RUNTIME + ";[L" + ZPE_TYPE + ";)V", false);
    }

    private void emitValueArrayCall(MethodVisitor mv, int count, int arraySlot, String methodName) {
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, arraySlot + i);
        }
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, arraySlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, methodName, "([L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
    }

    private void emitTupleValuesCall(MethodVisitor mv, int count, int arraySlot) {
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, arraySlot + i);
        }
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, arraySlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "setTuple", "(L" + ZPE_TYPE + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
    }

    private void emitCall(MethodVisitor mv, String name, int count, int argumentsSlot) {
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, argumentsSlot + i);
        }
        mv.visitVarInsn(ALOAD, 1);
        mv.visitLdcInsn(name);
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, argumentsSlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "call", "(L" + RUNTIME + ";Ljava/lang/String;[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
    }

    private void emitSelfCall(MethodVisitor mv, String internalName, int count, int argumentsSlot) {
        if (count == 1) {
            mv.visitVarInsn(ASTORE, argumentsSlot);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, argumentsSlot);
            mv.visitMethodInsn(INVOKESTATIC, SUPPORT, "invokeSelfOne", "(L" + CALL_TARGET + ";L" + RUNTIME + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";", false);
            return;
        }
        for (int i = count - 1; i >= 0; i--) {
            mv.visitVarInsn(ASTORE, argumentsSlot + i);
        }
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        pushInt(mv, count);
        mv.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int i = 0; i < count; i++) {
            mv.visitInsn(DUP);
            pushInt(mv, i);
            mv.visitVarInsn(ALOAD, argumentsSlot + i);
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, internalName, "invoke", INVOKE_DESCRIPTOR, false);
    }

    private boolean supportsDirectSelfCalls(HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return false;
        }
        for (HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case LOAD_CAPTURE, STORE_CAPTURE, CREATE_CLOSURE, IS_CAPTURE_SET, UNSET_CAPTURE -> {
                    return false;
                }
                default -> {
                }
            }
        }
        return true;
    }

    private void emitBinaryCall(MethodVisitor mv, String methodName, String returnType) {
        mv.visitMethodInsn(INVOKESTATIC, SUPPORT, methodName, "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + returnType + ";", false);
    }

    private void emitConstant(MethodVisitor mv, ZPEType constant) {
        if (constant == null) {
            mv.visitInsn(ACONST_NULL);
            return;
        }
        if (constant == ZPE.UNDEFINED || constant instanceof Undefined) {
            mv.visitFieldInsn(GETSTATIC, Type.getInternalName(ZPE.class), "UNDEFINED", "L" + Type.getInternalName(Undefined.class) + ";");
            return;
        }
        if (constant instanceof ZPEBoolean) {
            String method = ((ZPEBoolean) constant).toBoolean() ? "TRUE" : "FALSE";
            mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ZPEBoolean.class), method, "()L" + Type.getInternalName(ZPEBoolean.class) + ";", false);
            return;
        }
        if (constant instanceof ZPEString) {
            mv.visitTypeInsn(NEW, Type.getInternalName(ZPEString.class));
            mv.visitInsn(DUP);
            mv.visitLdcInsn(constant.toString());
            mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(ZPEString.class), "<init>", "(Ljava/lang/String;)V", false);
            return;
        }
        if (constant instanceof ZPENumber) {
            emitNumber(mv, (ZPENumber) constant);
            return;
        }

        throw new IllegalArgumentException("Unsupported HYPR JVM constant " + constant.getClass().getName() + ".");
    }

    private void emitNumber(MethodVisitor mv, ZPENumber number) {
        Number value = number.currentValue();
        mv.visitTypeInsn(NEW, Type.getInternalName(ZPENumber.class));
        mv.visitInsn(DUP);

        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            mv.visitLdcInsn(value.longValue());
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
        } else {
            mv.visitLdcInsn(value.doubleValue());
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
        }

        mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(ZPENumber.class), "<init>", "(Ljava/lang/Number;)V", false);
    }

    private void pushInt(MethodVisitor mv, int value) {
        if (value >= -1 && value <= 5) {
            mv.visitInsn(ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            mv.visitIntInsn(BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            mv.visitIntInsn(SIPUSH, value);
        } else {
            mv.visitLdcInsn(value);
        }
    }
}
