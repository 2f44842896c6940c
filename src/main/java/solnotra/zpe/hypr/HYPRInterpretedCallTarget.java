package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.hypr.HYPR.HYPRCallTarget;
import solnotra.zpe.hypr.HYPR.HYPRExecutionPlan;
import solnotra.zpe.hypr.HYPR.HYPRInstruction;
import solnotra.zpe.hypr.HYPR.HYPROpcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HYPRInterpretedCallTarget implements HYPRCallTarget {
	private final HYPRExecutionPlan plan;
	private final boolean directSelfCalls;
	private final boolean integralSelf;
	private final HYPROpcode[] integralOpcodes;
	private final int[] integralOperands;
	private final long[] integralConstants;
	private final IntegralRecurrence integralRecurrence;

	public HYPRInterpretedCallTarget(HYPRExecutionPlan plan) {
		this.plan = plan;
		this.directSelfCalls = supportsDirectSelfCalls(plan);
		this.integralSelf = supportsIntegralSelf(plan);
		if (integralSelf) {
			int size = plan.instructions().size();
			integralOpcodes = new HYPROpcode[size];
			integralOperands = new int[size];
			integralConstants = new long[size];
			for (int index = 0; index < size; index++) {
				HYPRInstruction instruction = plan.instructions().get(index);
				integralOpcodes[index] = instruction.opcode();
				integralOperands[index] = instruction.operand();
				if (instruction.opcode() == HYPROpcode.CONSTANT) {
					integralConstants[index] = ((ZPENumber) instruction.constant()).longValue();
				}
			}
			integralRecurrence = IntegralRecurrence.tryCreate(plan);
		} else {
			integralOpcodes = null;
			integralOperands = null;
			integralConstants = null;
			integralRecurrence = null;
		}
	}

	@Override
	public ZPEType invoke(ZPERuntimeEnvironment environment, ZPEType[] arguments)
			throws ExitHalt, BreakPointHalt {
		if (arguments.length != plan.argumentCount()) {
			throw new ZPERuntimeException("HYPR function `" + plan.functionName()
					+ "` expected " + plan.argumentCount() + " arguments but received " + arguments.length + ".");
		}

		if (integralSelf && HYPRExecutionSupport.isIntegralNumber(arguments[0])) {
			long argument = ((ZPENumber) arguments[0]).longValue();
			if (integralRecurrence != null) {
				return new ZPENumber(integralRecurrence.invoke(argument));
			}
			return new ZPENumber(invokeIntegral(argument, new IntegralFrames(integralOpcodes.length), 0));
		}

		HYPRFrame frame = new HYPRFrame(arguments, plan.localCount());
		ZPEType[] locals = frame.locals();
		return HYPRExecutionSupport.withFrame(frame, () -> invokeFrame(environment, arguments, locals));
	}

	private ZPEType invokeFrame(ZPERuntimeEnvironment environment, ZPEType[] arguments, ZPEType[] locals)
			throws ExitHalt, BreakPointHalt {
		List<ZPEType> stack = new ArrayList<>();
		List<HYPRInstruction> instructions = plan.instructions();

		for (int pc = 0; pc < instructions.size(); ) {
			HYPRInstruction instruction = instructions.get(pc);
			try {
				switch (instruction.opcode()) {
					case CONSTANT:
						stack.add(instruction.constant());
						pc++;
						break;
					case LOAD_ARGUMENT:
						stack.add(arguments[instruction.operand()]);
						pc++;
						break;
					case STORE_ARGUMENT:
						arguments[instruction.operand()] = pop(stack, pc);
						pc++;
						break;
					case LOAD_LOCAL:
						stack.add(locals[instruction.operand()]);
						pc++;
						break;
					case STORE_LOCAL:
						locals[instruction.operand()] = pop(stack, pc);
						if (plan.isLocalCaptured(instruction.operand())) {
							HYPRExecutionSupport.setCaptured(plan.localName(instruction.operand()), locals[instruction.operand()]);
						}
						pc++;
						break;
					case LOAD_CAPTURE:
						stack.add(HYPRExecutionSupport.getCaptured(instruction.name()));
						pc++;
						break;
					case STORE_CAPTURE:
						HYPRExecutionSupport.setCaptured(instruction.name(), pop(stack, pc));
						pc++;
						break;
					case GET_STATIC_PROPERTY:
						stack.add(HYPRExecutionSupport.getStaticProperty(instruction.name()));
						pc++;
						break;
					case SET_STATIC_PROPERTY:
						stack.add(HYPRExecutionSupport.setStaticProperty(instruction.name(), pop(stack, pc)));
						pc++;
						break;
					case COPY_VALUE:
						stack.add(HYPRExecutionSupport.copyValue(pop(stack, pc)));
						pc++;
						break;
					case CHECK_TYPE:
						stack.add(HYPRExecutionSupport.checkType(pop(stack, pc), instruction.operand(), instruction.name()));
						pc++;
						break;
					case CHECK_PARAMETER_TYPE:
						stack.add(HYPRExecutionSupport.checkParameterType(pop(stack, pc), instruction.operand(), instruction.name()));
						pc++;
						break;
					case CHECK_RETURN_TYPE:
						stack.add(HYPRExecutionSupport.checkReturnType(pop(stack, pc), instruction.name()));
						pc++;
						break;
					case TYPE_NAME:
						stack.add(HYPRExecutionSupport.yassTypeName(pop(stack, pc)));
						pc++;
						break;
					case CAST:
						stack.add(HYPRExecutionSupport.cast(pop(stack, pc), instruction.operand()));
						pc++;
						break;
					case DUPLICATE:
						ZPEType duplicate = pop(stack, pc);
						stack.add(duplicate);
						stack.add(duplicate);
						pc++;
						break;
					case IS_DEFINED:
						stack.add(HYPRExecutionSupport.isDefined(pop(stack, pc)));
						pc++;
						break;
					case ADD:
						binary(stack, pc, HYPRExecutionSupport::add);
						pc++;
						break;
					case SUBTRACT:
						binary(stack, pc, HYPRExecutionSupport::subtract);
						pc++;
						break;
					case MULTIPLY:
						binary(stack, pc, HYPRExecutionSupport::multiply);
						pc++;
						break;
					case DIVIDE:
						binary(stack, pc, HYPRExecutionSupport::divide);
						pc++;
						break;
					case FLOOR_DIVIDE:
						binary(stack, pc, HYPRExecutionSupport::floorDivide);
						pc++;
						break;
					case MODULO:
						binary(stack, pc, HYPRExecutionSupport::modulo);
						pc++;
						break;
					case POWER:
						binary(stack, pc, HYPRExecutionSupport::power);
						pc++;
						break;
					case CONCATENATE:
						binary(stack, pc, HYPRExecutionSupport::concatenate);
						pc++;
						break;
					case EQUAL:
						binary(stack, pc, HYPRExecutionSupport::equal);
						pc++;
						break;
					case NOT_EQUAL:
						binary(stack, pc, HYPRExecutionSupport::notEqual);
						pc++;
						break;
					case EXACTLY_EQUAL:
						binary(stack, pc, HYPRExecutionSupport::exactlyEqual);
						pc++;
						break;
					case EXACTLY_NOT_EQUAL:
						binary(stack, pc, HYPRExecutionSupport::exactlyNotEqual);
						pc++;
						break;
					case LESS_THAN:
						binary(stack, pc, HYPRExecutionSupport::lessThan);
						pc++;
						break;
					case LESS_THAN_OR_EQUAL:
						binary(stack, pc, HYPRExecutionSupport::lessThanOrEqual);
						pc++;
						break;
					case GREATER_THAN:
						binary(stack, pc, HYPRExecutionSupport::greaterThan);
						pc++;
						break;
					case GREATER_THAN_OR_EQUAL:
						binary(stack, pc, HYPRExecutionSupport::greaterThanOrEqual);
						pc++;
						break;
					case LOGICAL_AND:
						binary(stack, pc, HYPRExecutionSupport::logicalAnd);
						pc++;
						break;
					case LOGICAL_OR:
						binary(stack, pc, HYPRExecutionSupport::logicalOr);
						pc++;
						break;
					case LOGICAL_NOT:
						stack.add(HYPRExecutionSupport.logicalNot(pop(stack, pc)));
						pc++;
						break;
					case TO_BOOLEAN:
						stack.add(new ZPEBoolean(HYPRExecutionSupport.isTruthy(pop(stack, pc))));
						pc++;
						break;
					case NEGATE:
						stack.add(HYPRExecutionSupport.negate(pop(stack, pc)));
						pc++;
						break;
					case CREATE_LIST:
						stack.add(HYPRExecutionSupport.createList(popValues(stack, instruction.operand(), pc)));
						pc++;
						break;
					case CREATE_MAP:
						stack.add(HYPRExecutionSupport.createMap(popValues(stack, instruction.operand(), pc)));
						pc++;
						break;
					case CREATE_ORDERED_MAP:
						stack.add(HYPRExecutionSupport.createOrderedMap(popValues(stack, instruction.operand(), pc)));
						pc++;
						break;
					case CREATE_OBJECT:
						stack.add(HYPRExecutionSupport.createObject(popValues(stack, instruction.operand(), pc)));
						pc++;
						break;
					case CREATE_TUPLE:
						stack.add(HYPRExecutionSupport.createTuple(instruction.name()));
						pc++;
						break;
					case SET_TUPLE:
						ZPEType[] tupleValues = popValues(stack, instruction.operand(), pc);
						stack.add(HYPRExecutionSupport.setTuple(pop(stack, pc), tupleValues));
						pc++;
						break;
					case CREATE_CLOSURE:
						HYPRLambdaRegistry.LambdaDefinition lambdaDefinition = HYPRLambdaRegistry.get(instruction.operand());
						if (lambdaDefinition == null) {
							throw new ZPERuntimeException("HYPR closure definition is unavailable.");
						}
						stack.add(HYPRExecutionSupport.createClosure(instruction.operand(), popValues(stack, lambdaDefinition.captures.size(), pc)));
						pc++;
						break;
					case CREATE_QUERY:
						ZPEType selectClause = pop(stack, pc);
						ZPEType whereClause = instruction.operand() == 0 ? null : pop(stack, pc);
						stack.add(HYPRExecutionSupport.createQuery(environment, pop(stack, pc), whereClause, selectClause));
						pc++;
						break;
					case CALL_CLOSURE:
						ZPEType[] callArguments = popValues(stack, instruction.operand(), pc);
						stack.add(HYPRExecutionSupport.callClosure(environment, pop(stack, pc), callArguments));
						for (int slot : plan.capturedLocalSlots()) {
							locals[slot] = HYPRExecutionSupport.capturedOr(plan.localName(slot), locals[slot]);
						}
						pc++;
						break;
					case UNPACK:
						Collections.addAll(stack, HYPRExecutionSupport.unpack(pop(stack, pc), instruction.operand()));
						pc++;
						break;
					case IS_SET:
						stack.add(HYPRExecutionSupport.isSet(pop(stack, pc)));
						pc++;
						break;
					case IS_CAPTURE_SET:
						stack.add(HYPRExecutionSupport.isCapturedSet(instruction.name()));
						pc++;
						break;
					case IS_INDEX_SET:
						binary(stack, pc, HYPRExecutionSupport::isIndexSet);
						pc++;
						break;
					case UNSET_CAPTURE:
						HYPRExecutionSupport.unsetCaptured(instruction.name());
						pc++;
						break;
					case UNSET_INDEX:
						binary(stack, pc, HYPRExecutionSupport::unsetIndex);
						pc++;
						break;
					case RUNTIME_BLOCK:
						stack.add(HYPRRuntimeBridge.runBlock(environment, instruction.operand()));
						pc++;
						break;
					case TRY_START:
						pc++;
						break;
					case CATCH:
						locals[instruction.operand()] = pop(stack, pc);
						if (plan.isLocalCaptured(instruction.operand())) {
							HYPRExecutionSupport.setCaptured(plan.localName(instruction.operand()), locals[instruction.operand()]);
						}
						pc++;
						break;
					case GET_INDEX:
						binary(stack, pc, HYPRExecutionSupport::getIndex);
						pc++;
						break;
					case SET_INDEX:
						ZPEType indexedValue = pop(stack, pc);
						ZPEType index = pop(stack, pc);
						stack.add(HYPRExecutionSupport.setIndex(pop(stack, pc), index, indexedValue));
						pc++;
						break;
					case GET_PROPERTY:
						stack.add(HYPRExecutionSupport.getProperty(pop(stack, pc), instruction.name()));
						pc++;
						break;
					case SET_PROPERTY:
						ZPEType propertyValue = pop(stack, pc);
						stack.add(HYPRExecutionSupport.setProperty(pop(stack, pc), instruction.name(), propertyValue));
						pc++;
						break;
					case CALL:
						stack.add(HYPRExecutionSupport.call(environment, instruction.name(),
								popValues(stack, instruction.operand(), pc)));
						pc++;
						break;
					case SELF_CALL:
						if (directSelfCalls && instruction.operand() == 1) {
							stack.add(HYPRExecutionSupport.invokeSelfOne(this, environment, pop(stack, pc)));
							pc++;
							break;
						}
						ZPEType[] selfArguments = popValues(stack, instruction.operand(), pc);
						stack.add(directSelfCalls
								? invoke(environment, selfArguments)
								: HYPRExecutionSupport.call(environment, instruction.name(), selfArguments));
						pc++;
						break;
					case JUMP:
						pc = instruction.operand();
						break;
					case JUMP_IF_FALSE:
						if (!HYPRExecutionSupport.isTruthy(pop(stack, pc))) {
							pc = instruction.operand();
						} else {
							pc++;
						}
						break;
					case NUMERIC_RANGE_TEST: {
						int[] slots = numericRangeSlots(instruction.name(), 3, pc);
						if (HYPRExecutionSupport.numericRangeContinues(
								locals[slots[0]], locals[slots[1]], locals[slots[2]])) {
							pc++;
						} else {
							pc = instruction.operand();
						}
						break;
					}
					case NUMERIC_RANGE_STEP: {
						int[] slots = numericRangeSlots(instruction.name(), 2, pc);
						locals[slots[0]] = HYPRExecutionSupport.numericRangeStep(locals[slots[0]], locals[slots[1]]);
						if (plan.isLocalCaptured(slots[0])) {
							HYPRExecutionSupport.setCaptured(plan.localName(slots[0]), locals[slots[0]]);
						}
						pc++;
						break;
					}
					case CREATE_ITERATOR:
						stack.add(HYPRExecutionSupport.createIterator(pop(stack, pc)));
						pc++;
						break;
					case ITERATOR_HAS_NEXT:
						pc = HYPRExecutionSupport.iteratorHasNext(locals[numericRangeSlots(instruction.name(), 1, pc)[0]])
								? pc + 1 : instruction.operand();
						break;
					case ITERATOR_NEXT: {
						int[] slots = numericRangeSlots(instruction.name(), 2, pc);
						locals[slots[1]] = HYPRExecutionSupport.iteratorNext(locals[slots[0]]);
						if (plan.isLocalCaptured(slots[1])) {
							HYPRExecutionSupport.setCaptured(plan.localName(slots[1]), locals[slots[1]]);
						}
						pc++;
						break;
					}
					case ASSERT:
						HYPRExecutionSupport.assertValue(environment, pop(stack, pc),
								instruction.name(), instruction.operand());
						pc++;
						break;
					case BREAKPOINT:
						HYPRExecutionSupport.breakpoint(environment);
						pc++;
						break;
					case POP:
						pop(stack, pc);
						pc++;
						break;
					case PRINT:
						ZPEType[] printArguments = new ZPEType[instruction.operand()];
						for (int position = printArguments.length - 1; position >= 0; position--) {
							printArguments[position] = pop(stack, pc);
						}
						HYPRExecutionSupport.print(environment, printArguments);
						pc++;
						break;
					case RETURN:
						return stack.isEmpty() ? ZPE.UNDEFINED : stack.remove(stack.size() - 1);
					default:
						throw new ZPERuntimeException("Unsupported HYPR opcode " + instruction.opcode() + ".");
				}
			} catch (ZPERuntimeException | IndexOutOfBoundsException exception) {
				int handler = findExceptionHandler(instructions, pc);
				if (handler < 0) {
					throw exception;
				}
				stack.clear();
				stack.add(HYPRExecutionSupport.createException(exception, environment));
				pc = handler;
			}
		}

		return ZPE.UNDEFINED;
	}

	private static boolean supportsDirectSelfCalls(HYPRExecutionPlan plan) {
		if (!plan.capturedLocalSlots().isEmpty()) {
			return false;
		}
		for (HYPRInstruction instruction : plan.instructions()) {
			switch (instruction.opcode()) {
				case LOAD_CAPTURE:
				case STORE_CAPTURE:
				case CREATE_CLOSURE:
				case IS_CAPTURE_SET:
				case UNSET_CAPTURE:
					return false;
				default:
					break;
			}
		}
		return true;
	}

	private boolean supportsIntegralSelf(HYPRExecutionPlan plan) {
		if (plan.argumentCount() != 1 || plan.localCount() != 0 || !directSelfCalls) {
			return false;
		}
		boolean hasSelfCall = false;
		for (HYPRInstruction instruction : plan.instructions()) {
			switch (instruction.opcode()) {
				case CONSTANT:
					if (!(instruction.constant() instanceof ZPENumber)
							|| !HYPRExecutionSupport.isIntegralNumber(instruction.constant())) {
						return false;
					}
					break;
				case CHECK_RETURN_TYPE:
					// The integral path returns without this check, so the return types must admit a number.
					try {
						HYPRExecutionSupport.checkReturnType(new ZPENumber(0L), instruction.name());
					} catch (ZPERuntimeException wrongType) {
						return false;
					}
					break;
				case LOAD_ARGUMENT:
				case STORE_ARGUMENT:
				case ADD:
				case SUBTRACT:
				case MULTIPLY:
				case EQUAL:
				case NOT_EQUAL:
				case EXACTLY_EQUAL:
				case EXACTLY_NOT_EQUAL:
				case LESS_THAN:
				case LESS_THAN_OR_EQUAL:
				case GREATER_THAN:
				case GREATER_THAN_OR_EQUAL:
				case NEGATE:
				case JUMP:
				case JUMP_IF_FALSE:
				case POP:
				case RETURN:
					break;
				case CHECK_PARAMETER_TYPE:
					if (instruction.operand() != 'x') {
						return false;
					}
					break;
				case SELF_CALL:
					if (instruction.operand() != 1) {
						return false;
					}
					hasSelfCall = true;
					break;
				default:
					return false;
			}
		}
		return hasSelfCall;
	}

	private long invokeIntegral(long argument, IntegralFrames frames, int depth) {
		long[] stack = frames.at(depth);
		int sp = 0;
		int pc = 0;
		while (pc < integralOpcodes.length) {
			switch (integralOpcodes[pc]) {
				case CONSTANT:
					stack[sp++] = integralConstants[pc];
					pc++;
					break;
				case LOAD_ARGUMENT:
					stack[sp++] = argument;
					pc++;
					break;
				case STORE_ARGUMENT:
					argument = stack[--sp];
					pc++;
					break;
				case CHECK_PARAMETER_TYPE:
				case CHECK_RETURN_TYPE:
					pc++;
					break;
				case ADD:
					stack[sp - 2] += stack[--sp];
					pc++;
					break;
				case SUBTRACT:
					stack[sp - 2] -= stack[--sp];
					pc++;
					break;
				case MULTIPLY:
					stack[sp - 2] *= stack[--sp];
					pc++;
					break;
				case EQUAL:
				case EXACTLY_EQUAL:
					stack[sp - 2] = stack[sp - 2] == stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case NOT_EQUAL:
				case EXACTLY_NOT_EQUAL:
					stack[sp - 2] = stack[sp - 2] != stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case LESS_THAN:
					stack[sp - 2] = stack[sp - 2] < stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case LESS_THAN_OR_EQUAL:
					stack[sp - 2] = stack[sp - 2] <= stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case GREATER_THAN:
					stack[sp - 2] = stack[sp - 2] > stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case GREATER_THAN_OR_EQUAL:
					stack[sp - 2] = stack[sp - 2] >= stack[--sp] ? 1L : 0L;
					pc++;
					break;
				case NEGATE:
					stack[sp - 1] = -stack[sp - 1];
					pc++;
					break;
				case SELF_CALL:
					stack[sp - 1] = invokeIntegral(stack[sp - 1], frames, depth + 1);
					pc++;
					break;
				case JUMP:
					pc = integralOperands[pc];
					break;
				case JUMP_IF_FALSE:
					pc = stack[--sp] == 0L ? integralOperands[pc] : pc + 1;
					break;
				case POP:
					sp--;
					pc++;
					break;
				case RETURN:
					return stack[--sp];
				default:
					throw new IllegalStateException("Unsupported portable integral opcode " + integralOpcodes[pc]);
			}
		}
		return 0L;
	}

	private static final class IntegralFrames {
		private final int stackSize;
		private long[][] frames = new long[16][];

		IntegralFrames(int size) {
			this.stackSize = Math.max(1, size);
		}

		long[] at(int depth) {
			if (depth >= frames.length) {
				frames = Arrays.copyOf(frames, frames.length << 1);
			}
			long[] stack = frames[depth];
			if (stack == null) {
				stack = new long[stackSize];
				frames[depth] = stack;
			}
			return stack;
		}
	}

	/**
	 * A direct form of the `fn f(integer n) { if (n <= base) { return n; }
	 * return f(n - a) + f(n - b); }` shape, where the comparison and the combining
	 * operator may vary. Recursive calls run without the general interpreter's
	 * operand and frame stacks.
	 */
	private static final class IntegralRecurrence {
		private final HYPROpcode comparison;
		private final long boundary;
		private final long firstDelta;
		private final long secondDelta;
		private final HYPROpcode combine;

		private IntegralRecurrence(HYPROpcode comparison, long boundary, long firstDelta,
				long secondDelta, HYPROpcode combine) {
			this.comparison = comparison;
			this.boundary = boundary;
			this.firstDelta = firstDelta;
			this.secondDelta = secondDelta;
			this.combine = combine;
		}

		static IntegralRecurrence tryCreate(HYPRExecutionPlan plan) {
			List<HYPRInstruction> instructions = plan.instructions();
			if (instructions.size() != 22
					|| !at(instructions, 0, HYPROpcode.LOAD_ARGUMENT)
					|| !at(instructions, 1, HYPROpcode.CHECK_PARAMETER_TYPE)
					|| !at(instructions, 2, HYPROpcode.POP)
					|| !at(instructions, 3, HYPROpcode.LOAD_ARGUMENT)
					|| !integralConstant(instructions.get(4))
					|| !comparison(instructions.get(5).opcode())
					|| !at(instructions, 6, HYPROpcode.JUMP_IF_FALSE)
					|| instructions.get(6).operand() != 11
					|| !at(instructions, 7, HYPROpcode.LOAD_ARGUMENT)
					|| !at(instructions, 8, HYPROpcode.CHECK_RETURN_TYPE)
					|| !at(instructions, 9, HYPROpcode.RETURN)
					|| !at(instructions, 10, HYPROpcode.JUMP)
					|| instructions.get(10).operand() != 11
					|| !at(instructions, 11, HYPROpcode.LOAD_ARGUMENT)
					|| !integralConstant(instructions.get(12))
					|| !at(instructions, 13, HYPROpcode.SUBTRACT)
					|| !selfOne(instructions.get(14))
					|| !at(instructions, 15, HYPROpcode.LOAD_ARGUMENT)
					|| !integralConstant(instructions.get(16))
					|| !at(instructions, 17, HYPROpcode.SUBTRACT)
					|| !selfOne(instructions.get(18))
					|| !combine(instructions.get(19).opcode())
					|| !at(instructions, 20, HYPROpcode.CHECK_RETURN_TYPE)
					|| !at(instructions, 21, HYPROpcode.RETURN)) {
				return null;
			}
			return new IntegralRecurrence(
					instructions.get(5).opcode(),
					number(instructions.get(4)),
					number(instructions.get(12)),
					number(instructions.get(16)),
					instructions.get(19).opcode());
		}

		long invoke(long value) {
			if (baseCase(value)) {
				return value;
			}
			long first = invoke(value - firstDelta);
			long second = invoke(value - secondDelta);
			return switch (combine) {
				case ADD -> first + second;
				case SUBTRACT -> first - second;
				case MULTIPLY -> first * second;
				default -> throw new IllegalStateException("Invalid integral recurrence.");
			};
		}

		private boolean baseCase(long value) {
			return switch (comparison) {
				case EQUAL, EXACTLY_EQUAL -> value == boundary;
				case NOT_EQUAL, EXACTLY_NOT_EQUAL -> value != boundary;
				case LESS_THAN -> value < boundary;
				case LESS_THAN_OR_EQUAL -> value <= boundary;
				case GREATER_THAN -> value > boundary;
				case GREATER_THAN_OR_EQUAL -> value >= boundary;
				default -> false;
			};
		}

		private static boolean at(List<HYPRInstruction> instructions, int index, HYPROpcode opcode) {
			return instructions.get(index).opcode() == opcode;
		}

		private static boolean integralConstant(HYPRInstruction instruction) {
			return instruction.opcode() == HYPROpcode.CONSTANT
					&& HYPRExecutionSupport.isIntegralNumber(instruction.constant());
		}

		private static long number(HYPRInstruction instruction) {
			return ((ZPENumber) instruction.constant()).longValue();
		}

		private static boolean selfOne(HYPRInstruction instruction) {
			return instruction.opcode() == HYPROpcode.SELF_CALL && instruction.operand() == 1;
		}

		private static boolean comparison(HYPROpcode opcode) {
			return switch (opcode) {
				case EQUAL, NOT_EQUAL, EXACTLY_EQUAL, EXACTLY_NOT_EQUAL,
						LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN,
						GREATER_THAN_OR_EQUAL -> true;
				default -> false;
			};
		}

		private static boolean combine(HYPROpcode opcode) {
			return opcode == HYPROpcode.ADD || opcode == HYPROpcode.SUBTRACT
					|| opcode == HYPROpcode.MULTIPLY;
		}
	}

	@FunctionalInterface
	private interface BinaryOperation {
		ZPEType apply(ZPEType left, ZPEType right);
	}

	private int findExceptionHandler(List<HYPRInstruction> instructions, int pc) {
		int handler = -1;
		int bestStart = -1;
		for (int index = 0; index < instructions.size(); index++) {
			HYPRInstruction instruction = instructions.get(index);
			if (instruction.opcode() == HYPROpcode.TRY_START && index < pc
					&& pc < instruction.operand() && index > bestStart) {
				bestStart = index;
				handler = instruction.operand();
			}
		}
		return handler;
	}

	private void binary(List<ZPEType> stack, int pc, BinaryOperation operation) {
		ZPEType right = pop(stack, pc);
		stack.add(operation.apply(pop(stack, pc), right));
	}

	private ZPEType pop(List<ZPEType> stack, int index) {
		if (stack.isEmpty()) {
			throw new ZPERuntimeException("HYPR operand stack underflow at instruction " + index + ".");
		}
		return stack.remove(stack.size() - 1);
	}

	private ZPEType[] popValues(List<ZPEType> stack, int count, int index) {
		ZPEType[] values = new ZPEType[count];
		for (int k = count - 1; k >= 0; k--) {
			values[k] = pop(stack, index);
		}
		return values;
	}

	private int[] numericRangeSlots(String name, int count, int index) {
		String[] parts = name == null ? new String[0] : name.split("\\u0000", -1);
		if (parts.length != count) {
			throw new ZPERuntimeException("Invalid HYPR numeric range instruction at " + index + ".");
		}
		int[] slots = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				slots[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException exception) {
			throw new ZPERuntimeException("Invalid HYPR numeric range instruction at " + index + ".");
		}
		return slots;
	}
}
