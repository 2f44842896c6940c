package solnotra.zpe.hypr;

import solnotra.zpe.core.ExceptionObject;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Operational support used by the HYPR emitter and generated Java code.
 *
 * <p>The current program, receiver, frame and capture scopes are kept
 * thread-local rather than in fields on compiled programs.</p>
 */
public final class HYPRExecutionSupport {
    private static final ThreadLocal<HYPRProgram> CURRENT_PROGRAM = new ThreadLocal<>();
    private static final ThreadLocal<ZPEObject> CURRENT_RECEIVER = new ThreadLocal<>();
    private static final ThreadLocal<HYPRFrame> CURRENT_FRAME = new ThreadLocal<>();

    private static final ThreadLocal<Deque<Map<String, ZPEType>>> CAPTURE_SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private static final ThreadLocal<SelfArgumentPool> SELF_ARGUMENTS =
            ThreadLocal.withInitial(SelfArgumentPool::new);

    public static ZPEType copyValue(ZPEType value) {
        return value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value;
    }

    public static ZPEString yassTypeName(ZPEType value) {
        return new ZPEString(ZPEHelperFunctions.getTypeString(value).toUpperCase());
    }

    public static ZPEType cast(ZPEType value, int typeCode) {
        return ZPEHelperFunctions.typeCast(value, (byte) typeCode);
    }

    public static ZPEBoolean isDefined(ZPEType value) {
        return new ZPEBoolean(value != null && !(value instanceof Undefined));
    }

    private HYPRExecutionSupport() {
    }

    public static ZPEType getStaticProperty(String name) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR has no active program.");
        }
        return program.getStaticProperty(name);
    }

    public static ZPEType setStaticProperty(String name, ZPEType value) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR has no active program.");
        }
        return program.setStaticProperty(name, value);
    }

    public static boolean isIntegralNumber(ZPEType value) {
        return value instanceof ZPENumber && isIntegral(((ZPENumber) value).currentValue());
    }

    public static ZPEType integralNumber(long number) {
        return new ZPENumber(number);
    }

    public static ZPEType invokeSelfOne(
            HYPR.HYPRCallTarget target, ZPERuntimeEnvironment environment, ZPEType argument)
            throws ExitHalt, BreakPointHalt {
        SelfArgumentPool pool = SELF_ARGUMENTS.get();
        ZPEType[] args = pool.acquireOne(argument);
        try {
            return target.invoke(environment, args);
        } finally {
            pool.releaseOne(args);
            if (pool.isIdle()) {
                SELF_ARGUMENTS.remove();
            }
        }
    }

    public static ZPEType add(ZPEType left, ZPEType right) {
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            Number leftNumber = ((ZPENumber) left).currentValue();
            Number rightNumber = ((ZPENumber) right).currentValue();
            if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
                return new ZPENumber(leftNumber.longValue() + rightNumber.longValue());
            }
            return new ZPENumber(leftNumber.doubleValue() + rightNumber.doubleValue());
        }
        if (left instanceof ZPEString || right instanceof ZPEString) {
            return new ZPEString(stringify(left) + stringify(right));
        }
        throw unsupported("add", left, right);
    }

    public static ZPEType subtract(ZPEType left, ZPEType right) {
        requireNumbers("subtract", left, right);
        Number leftNumber = ((ZPENumber) left).currentValue();
        Number rightNumber = ((ZPENumber) right).currentValue();
        if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
            return new ZPENumber(leftNumber.longValue() - rightNumber.longValue());
        }
        return new ZPENumber(leftNumber.doubleValue() - rightNumber.doubleValue());
    }

    public static ZPEType multiply(ZPEType left, ZPEType right) {
        requireNumbers("multiply", left, right);
        Number leftNumber = ((ZPENumber) left).currentValue();
        Number rightNumber = ((ZPENumber) right).currentValue();
        if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
            return new ZPENumber(leftNumber.longValue() * rightNumber.longValue());
        }
        return new ZPENumber(leftNumber.doubleValue() * rightNumber.doubleValue());
    }

    public static ZPEBoolean lessThan(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() < ((ZPENumber) right).doubleValue());
    }

    public static boolean numericRangeContinues(
            ZPEType from, ZPEType to, ZPEType ascending) {
        if (from instanceof ZPENumber && to instanceof ZPENumber) {
            double start = ((ZPENumber) from).doubleValue();
            double end = ((ZPENumber) to).doubleValue();
            return isTruthy(ascending) ? start < end : start > end;
        }
        throw unsupported("compare", from, to);
    }

    public static ZPEType numericRangeStep(
            ZPEType value, ZPEType ascending) {
        if (!(value instanceof ZPENumber)) {
            throw unsupported(isTruthy(ascending) ? "add" : "subtract",
                    value, new ZPENumber(1));
        }

        Number number = ((ZPENumber) value).currentValue();
        boolean increasing = isTruthy(ascending);
        if (isIntegral(number)) {
            return new ZPENumber(number.longValue() + (increasing ? 1L : -1L));
        }
        return new ZPENumber(number.doubleValue() + (increasing ? 1.0d : -1.0d));
    }

    public static ZPEType numericRangeStepInPlace(
            ZPEType value, ZPEType ascending) {
        if (!(value instanceof ZPENumber)) {
            throw unsupported(isTruthy(ascending) ? "add" : "subtract",
                    value, new ZPENumber(1));
        }

        ZPENumber target = (ZPENumber) value;
        Number number = target.currentValue();
        boolean increasing = isTruthy(ascending);
        if (isIntegral(number)) {
            target.setValue(number.longValue() + (increasing ? 1L : -1L));
        } else {
            target.setValue(number.doubleValue() + (increasing ? 1.0d : -1.0d));
        }
        return target;
    }

    public static ZPEType createIterator(ZPEType source) {
        return new HYPRIteratorCursor(source);
    }

    public static boolean iteratorHasNext(ZPEType cursor) {
        if (cursor instanceof HYPRIteratorCursor) {
            return ((HYPRIteratorCursor) cursor).hasNext();
        }
        throw new ZPERuntimeException("Invalid HYPR iterator state.");
    }

    public static ZPEType iteratorNext(ZPEType cursor) {
        if (cursor instanceof HYPRIteratorCursor) {
            return ((HYPRIteratorCursor) cursor).next();
        }
        throw new ZPERuntimeException("Invalid HYPR iterator state.");
    }

    public static ZPEType divide(ZPEType dividend, ZPEType divisor) {
        requireNumbers("divide", dividend, divisor);
        ZPENumber dividendNumber = (ZPENumber) dividend;
        ZPENumber divisorNumber = (ZPENumber) divisor;
        if (divisorNumber.doubleValue() == 0.0d) {
            throw new ZPERuntimeException("HYPR cannot divide by zero.");
        }
        return new ZPENumber(dividendNumber.doubleValue() / divisorNumber.doubleValue());
    }

    public static ZPEType modulo(ZPEType dividend, ZPEType divisor) {
        requireNumbers("calculate modulo for", dividend, divisor);
        ZPENumber dividendNumber = (ZPENumber) dividend;
        ZPENumber divisorNumber = (ZPENumber) divisor;
        if (divisorNumber.doubleValue() == 0.0d) {
            throw new ZPERuntimeException("HYPR cannot calculate modulo by zero.");
        }
        return new ZPENumber(dividendNumber.doubleValue() % divisorNumber.doubleValue());
    }

    public static ZPEType floorDivide(ZPEType dividend, ZPEType divisor) {
        requireNumbers("floor divide", dividend, divisor);
        ZPENumber dividendNumber = (ZPENumber) dividend;
        ZPENumber divisorNumber = (ZPENumber) divisor;
        if (divisorNumber.doubleValue() == 0.0d) {
            throw new ZPERuntimeException("HYPR cannot perform floor division by zero.");
        }
        return new ZPENumber(Math.floor(dividendNumber.doubleValue() / divisorNumber.doubleValue()));
    }

    public static ZPEType power(ZPEType base, ZPEType exponent) {
        requireNumbers("raise to a power", base, exponent);
        return new ZPENumber(Math.pow(((ZPENumber) base).doubleValue(), ((ZPENumber) exponent).doubleValue()));
    }

    public static ZPEType concatenate(ZPEType left, ZPEType right) {
        return new ZPEString(stringify(left) + stringify(right));
    }

    private static String stringify(ZPEType value) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null && value instanceof ZPEObject && program.hasMethod((ZPEObject) value, "_output")) {
            try {
                return String.valueOf(program.callMethod(null, (ZPEObject) value, "_output", new ZPEType[0]));
            } catch (ExitHalt | BreakPointHalt halt) {
                throw new ZPERuntimeException(halt.getMessage());
            }
        }
        return String.valueOf(value);
    }

    public static ZPEBoolean equal(ZPEType left, ZPEType right) {
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            return booleanValue(Double.compare(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue()) == 0);
        }
        return booleanValue(Objects.equals(left, right));
    }

    public static ZPEBoolean notEqual(ZPEType left, ZPEType right) {
        return equal(left, right).invert();
    }

    public static ZPEBoolean exactlyEqual(ZPEType left, ZPEType right) {
        if (left == right) {
            return ZPEBoolean.TRUE();
        }
        if (left == null || right == null || left.getClass() != right.getClass()) {
            return ZPEBoolean.FALSE();
        }
        return booleanValue(left.equals(right));
    }

    public static ZPEBoolean exactlyNotEqual(ZPEType left, ZPEType right) {
        return exactlyEqual(left, right).invert();
    }

    public static ZPEBoolean lessThanOrEqual(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() <= ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean greaterThan(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() > ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean greaterThanOrEqual(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() >= ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean logicalAnd(ZPEType left, ZPEType right) {
        return new ZPEBoolean(isTruthy(left) && isTruthy(right));
    }

    public static ZPEBoolean logicalOr(ZPEType left, ZPEType right) {
        return new ZPEBoolean(isTruthy(left) || isTruthy(right));
    }

    public static ZPEBoolean logicalNot(ZPEType value) {
        return new ZPEBoolean(!isTruthy(value));
    }

    public static ZPEBoolean toBoolean(ZPEType value) {
        return new ZPEBoolean(isTruthy(value));
    }

    public static ZPEType negate(ZPEType value) {
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("HYPR cannot negate " + typeName(value) + ".");
        }
        Number number = ((ZPENumber) value).currentValue();
        return isIntegral(number)
                ? new ZPENumber(-number.longValue())
                : new ZPENumber(-number.doubleValue());
    }

    public static ZPEType checkType(ZPEType value, int typeCode, String typeName) {
        boolean matches = ZPEHelperFunctions.checkType(value, (byte) typeCode);
        if (typeCode == YASSByteCodes.TYPE_FUNCTION
                && (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
            matches = true;
        }
        if (matches && typeCode == YASSByteCodes.TYPE_OBJECT && typeName != null && !typeName.isEmpty()) {
            HYPRProgram program = CURRENT_PROGRAM.get();
            matches = value instanceof ZPEObject &&
                    (((ZPEObject) value).isInstanceOf(typeName)
                            || program != null && program.isInstanceOf((ZPEObject) value, typeName));
        }
        if (!matches) {
            String expected = typeName == null || typeName.isEmpty()
                    ? new YASSByteCodes().symbolToString((byte) typeCode)
                    : typeName;
            throw new ZPERuntimeException("HYPR declaration expected " + expected
                    + " but received " + typeName(value) + ".");
        }
        return value;
    }

    public static ZPEType checkParameterType(
            ZPEType value, int typeCode, String spec) {
        String[] parts = spec.split("\u0000", -1);
        String functionName = parts.length > 0 ? parts[0] : "";
        String parameterName = parts.length > 1 ? parts[1] : "";
        String objectTypeName = parts.length > 2 ? parts[2] : "";
        try {
            ZPEType checked = checkType(value, typeCode, objectTypeName);
            if (typeCode == YASSByteCodes.TYPE_OBJECT && !objectTypeName.isEmpty()) {
                HYPRProgram program = CURRENT_PROGRAM.get();
                if (!(value instanceof ZPEObject)
                        || program == null
                        || !program.isInstanceOf((ZPEObject) value, objectTypeName)) {
                    throw new ZPERuntimeException("HYPR parameter object type does not match.");
                }
            }
            return checked;
        } catch (ZPERuntimeException exception) {
            String where = functionName.isEmpty()
                    ? "anonymous function"
                    : "function `" + functionName + "`";
            throw new ZPERuntimeException(
                    "Incorrect type passed for parameter `" + parameterName + "` in " + where);
        }
    }

    public static ZPEType checkReturnType(ZPEType value, String spec) {
        String[] parts = spec.split("\u0000", -1);
        String functionName = parts.length > 0 ? parts[0] : "";
        String typeCodes = parts.length > 1 ? parts[1] : spec;
        String objectTypeNames = parts.length > 2 ? parts[2] : "";
        String[] objectTypes = objectTypeNames.isEmpty() ? new String[0] : objectTypeNames.split("\u0001", -1);
        for (int index = 0; index < typeCodes.length(); index++) {
            char code = typeCodes.charAt(index);
            if ((code == '|' || code == '\f')
                    && (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
                return value;
            }
            HYPRProgram program = CURRENT_PROGRAM.get();
            boolean objectMatch = false;
            if (code == '}' && value instanceof ZPEObject) {
                for (String objectType : objectTypes) {
                    if (((ZPEObject) value).isInstanceOf(objectType)
                            || program != null && program.isInstanceOf((ZPEObject) value, objectType)) {
                        objectMatch = true;
                        break;
                    }
                }
            }
            if (ZPEHelperFunctions.checkType(value, (byte) code)
                    && (code != '}' || objectTypes.length == 0 || objectMatch)) {
                return value;
            }
        }
        throw new ZPERuntimeException("Runtime exception occurred in '" + functionName
                + "' => \"Incorrect data type " + typeName(value) + " returned.\"");
    }

    public static void assertValue(
            ZPERuntimeEnvironment environment, ZPEType value, String message, int line) throws ExitHalt {
        if (environment != null) {
            environment.handleHYPRAssertion(isTruthy(value), message, line);
        }
    }

    public static void breakpoint(ZPERuntimeEnvironment environment) throws ExitHalt {
        if (environment != null) {
            environment.handleHYPRBreakpoint();
        }
    }

    public static ZPEType createList(ZPEType[] elements) {
        ZPEList list = new ZPEList();
        for (ZPEType element : elements) {
            list.add(element);
        }
        return list;
    }

    public static ZPEType createMap(ZPEType[] entries) {
        if ((entries.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR map literal has an unmatched key.");
        }

        ZPEMap map = new ZPEMap();
        for (int index = 0; index < entries.length; index += 2) {
            map.put(entries[index], entries[index + 1]);
        }
        return map;
    }

    public static ZPEType createOrderedMap(ZPEType[] entries) {
        if ((entries.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR ordered-map literal has an unmatched key.");
        }

        ZPEOrderedMap map = new ZPEOrderedMap();
        for (int index = 0; index < entries.length; index += 2) {
            map.put(entries[index], entries[index + 1]);
        }
        return map;
    }

    public static ZPEType createObject(ZPEType[] entries) {
        if ((entries.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR object literal has an unmatched property name.");
        }

        ZPEObject object = new ZPEObject("");
        for (int index = 0; index < entries.length; index += 2) {
            try {
                object.setProperty(
                        entries[index].toString(),
                        entries[index + 1],
                        (byte) 2,
                        YASSByteCodes.TYPE_MIXED);
            } catch (ZPERuntimeException exception) {
                throw exception;
            }
        }
        return object;
    }

    public static ZPEType createTuple(String text) {
        byte[] bytes = new byte[text.length()];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) text.charAt(index);
        }
        return new ZPETuple(bytes);
    }

    public static ZPEType setTuple(ZPEType value, ZPEType[] values) {
        if (!(value instanceof ZPETuple)) {
            throw new ZPERuntimeException("HYPR tuple assignment requires a tuple.");
        }

        ZPETuple tuple = (ZPETuple) value;
        for (int index = 0; index < values.length; index++) {
            tuple.setValue(values[index], index);
        }
        return tuple;
    }

    public static ZPEType[] unpack(ZPEType value, int count) {
        if (!(value instanceof Iterable)) {
            throw new ZPERuntimeException("HYPR destructuring requires an iterable value.");
        }

        List<ZPEType> list = new ArrayList<>();
        for (Object item : (Iterable<?>) value) {
            if (!(item instanceof ZPEType)) {
                throw new ZPERuntimeException("HYPR destructuring encountered a non-ZPE value.");
            }
            ZPEType element = (ZPEType) item;
            if (value instanceof ZPEMap) {
                ZPEMap map = new ZPEMap();
                map.put(element, ((ZPEMap) value).get(element));
                list.add(map);
            } else {
                list.add(element);
            }
        }
        if (list.size() < count) {
            throw new ZPERuntimeException("Not enough elements in HYPR destructuring assignment.");
        }

        return list.subList(0, count).toArray(new ZPEType[0]);
    }

    public static ZPEBoolean isSet(ZPEType value) {
        return new ZPEBoolean(value != null && value != ZPE.UNDEFINED);
    }

    public static ZPEBoolean isCapturedSet(String name) {
        try {
            return isSet(getCaptured(name));
        } catch (ZPERuntimeException exception) {
            return ZPEBoolean.FALSE();
        }
    }

    public static ZPEBoolean isIndexSet(ZPEType container, ZPEType index) {
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            return new ZPEBoolean(position >= 0 && position < ((ZPEList) container).size());
        }
        if (container instanceof ZPEMap) {
            return new ZPEBoolean(((ZPEMap) container).containsKey(index));
        }
        if (container instanceof ZPETuple && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            try {
                return new ZPEBoolean(position >= 0
                        && ((ZPETuple) container).getIndex((ZPENumber) index) != null);
            } catch (IndexOutOfBoundsException exception) {
                return ZPEBoolean.FALSE();
            }
        }
        if (container instanceof ZPEString && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            return new ZPEBoolean(position >= 0 && position < container.toString().length());
        }
        return ZPEBoolean.FALSE();
    }

    public static void unsetCaptured(String name) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                scope.put(name, ZPE.UNDEFINED);
                return;
            }
        }
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        if (!scopes.isEmpty()) {
            scopes.peek().put(name, ZPE.UNDEFINED);
        }
    }

    public static ZPEBoolean unsetIndex(ZPEType container, ZPEType index) {
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            ((ZPEList) container).removeAt((ZPENumber) index);
            return ZPEBoolean.TRUE();
        }
        if (container instanceof ZPEMap) {
            ((ZPEMap) container).remove(index);
            return ZPEBoolean.TRUE();
        }
        return ZPEBoolean.FALSE();
    }

    public static ZPEType getIndex(ZPEType container, ZPEType index) {
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            return ((ZPEList) container).get((ZPENumber) index);
        }
        if (container instanceof ZPEMap) {
            return ((ZPEMap) container).get(index);
        }
        if (container instanceof ZPETuple && index instanceof ZPENumber) {
            return ((ZPETuple) container).getIndex((ZPENumber) index);
        }
        if (container instanceof ZPEString && index instanceof ZPENumber) {
            return new ZPEString(((ZPEString) container).charAt((ZPENumber) index));
        }
        throw unsupported("index", container, index);
    }

    public static ZPEType setIndex(ZPEType container, ZPEType index, ZPEType value) {
        if (container instanceof ZPEList && index instanceof ZPENumber) {
            ZPEList list = (ZPEList) container;
            int position = ((ZPENumber) index).intValue();
            if (ZPEInstance.getOptionBase1Property()) {
                position--;
            }
            if (ZPEInstance.getIndexSafetyProperty() && position < 0) {
                position = 0;
            } else {
                while (position < 0 && !list.isEmpty()) {
                    position = list.size() - Math.abs(position);
                }
            }
            list.set(position, value);
            return container;
        }
        if (container instanceof ZPEMap) {
            ((ZPEMap) container).put(index, value);
            return container;
        }
        if (container instanceof ZPETuple && index instanceof ZPENumber) {
            ((ZPETuple) container).setValue(value, (ZPENumber) index);
            return container;
        }
        throw unsupported("assign an index in", container, index);
    }

    public static ZPEType getProperty(ZPEType target, String name) {
        if (target instanceof ZPERecord) {
            return ((ZPERecord) target).getField(name);
        }

        if (!(target instanceof ZPEObject)) {
            throw new ZPERuntimeException("HYPR property access requires an object.");
        }

        ZPEObject object = (ZPEObject) target;
        HYPRProgram program = CURRENT_PROGRAM.get();
        return program == null ? object.getProperty(name) : program.getProperty(object, name);
    }

    public static ZPEType setProperty(ZPEType target, String name, ZPEType value) {
        if (target instanceof ZPERecord) {
            ((ZPERecord) target).setField(name, value);
            return target;
        }
        if (!(target instanceof ZPEObject)) {
            throw new ZPERuntimeException("HYPR property assignment requires an object.");
        }

        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null) {
            return program.setProperty((ZPEObject) target, name, value);
        }
        ((ZPEObject) target).setProperty(
                name,
                value,
                (byte) 2,
                YASSByteCodes.TYPE_MIXED
        );
        return target;
    }

    public static ZPEType call(ZPERuntimeEnvironment environment, String name, ZPEType[] args)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null) {
            HYPRProgram.FunctionCallSite site = program.functionCallSite(name);
            if (site != null) {
                return program.call(environment, site, args);
            }
        }
        return callImmediateBuiltin(environment, name, args);
    }

    private static ZPEType callImmediateBuiltin(
            ZPERuntimeEnvironment environment, String name, ZPEType[] args)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram program = CURRENT_PROGRAM.get();

        if (program != null && name.startsWith("$hypr_function_ref_")) {
            return program.functionReference(name.substring("$hypr_function_ref_".length()));
        }

        if (program != null && name.startsWith("$hypr_static_")) {
            String qualified = name.substring("$hypr_static_".length());
            int separator = qualified.lastIndexOf("::");
            if (separator < 0) {
                throw new ZPERuntimeException(
                        "Invalid HYPR static member reference `" + qualified + "`.");
            }
            String owner = qualified.substring(0, separator);
            String member = qualified.substring(separator + 2);
            if (program.hasStructure(owner)) {
                return program.callStatic(environment, owner, member, args);
            }
            if (environment != null) {
                return environment.invokeModuleFunction(owner, member, args);
            }
            throw new ZPERuntimeException(
                    "HYPR cannot resolve runtime static method `" + owner
                            + "::" + member + "` without a runtime.");
        }

        if (program != null && name.startsWith("$hypr_new_")) {
            return program.construct(environment, name.substring("$hypr_new_".length()), args);
        }

        if (name.startsWith("$hypr_member_")
                && args.length > 0
                && args[0] instanceof ZPEMemberType) {
            ZPEType[] rest = new ZPEType[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            return ((ZPEMemberType) args[0]).invokeMember(
                    name.substring("$hypr_member_".length()), rest);
        }

        if (program != null
                && name.startsWith("$hypr_member_")
                && args.length > 0
                && args[0] instanceof ZPEObject) {
            ZPEType[] rest = new ZPEType[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            return program.callMethod(
                    environment,
                    (ZPEObject) args[0],
                    name.substring("$hypr_member_".length()),
                    rest
            );
        }

        if (program != null
                && name.startsWith("$hypr_super_member_")
                && args.length > 0
                && args[0] instanceof ZPEObject) {
            ZPEType[] rest = new ZPEType[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            return program.callSuperMethod(
                    environment,
                    (ZPEObject) args[0],
                    name.substring("$hypr_super_member_".length()),
                    rest
            );
        }

        if (("$hypr_member_put".equals(name) || "$hypr_member_append".equals(name))
                && args.length == 2
                && args[0] instanceof ZPEList) {
            ((ZPEList) args[0]).add(args[1]);
            return args[0];
        }

        if ("$hypr_member_get".equals(name)
                && args.length == 2
                && args[0] instanceof ZPERecord) {
            return ((ZPERecord) args[0]).getField(args[1].toString());
        }

        if ("$hypr_member_set".equals(name)
                && args.length == 3
                && args[0] instanceof ZPERecord) {
            ((ZPERecord) args[0]).setField(args[1].toString(), args[2]);
            return args[0];
        }

        if ("$hypr_member_put".equals(name)
                && args.length == 3
                && args[0] instanceof ZPEMap) {
            ((ZPEMap) args[0]).put(args[1], args[2]);
            return args[0];
        }

        switch (name) {
            case "floor":
                requireArguments(name, args, 1);
                if (!(args[0] instanceof ZPENumber)) {
                    throw new ZPERuntimeException("HYPR floor requires a number.");
                }
                return new ZPENumber(Math.floor(((ZPENumber) args[0]).doubleValue()));

            case "absolute_value":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.abs(((ZPENumber) args[0]).doubleValue()));

            case "square_root":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.sqrt(((ZPENumber) args[0]).doubleValue()));

            case "cube_root":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.cbrt(((ZPENumber) args[0]).doubleValue()));

            case "log":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.log(((ZPENumber) args[0]).doubleValue()));

            case "ceiling":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.ceil(((ZPENumber) args[0]).doubleValue()));

            case "sine":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.sin(((ZPENumber) args[0]).doubleValue()));

            case "cosine":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.cos(((ZPENumber) args[0]).doubleValue()));

            case "tangent":
                requireArguments(name, args, 1);
                return new ZPENumber(Math.tan(((ZPENumber) args[0]).doubleValue()));

            case "round":
                if (args.length == 1) {
                    return new ZPENumber(Math.round(((ZPENumber) args[0]).doubleValue()));
                }
                if (args.length == 2) {
                    double scale = Math.pow(10, ((ZPENumber) args[1]).intValue());
                    return new ZPENumber(Math.round(((ZPENumber) args[0]).doubleValue() * scale) / scale);
                }
                return environment.invokePredefinedFunction(name, args);

            case "type":
                requireArguments(name, args, 1);
                return new ZPEString(ZPEHelperFunctions.getTypeString(args[0]).toUpperCase());

            case "empty":
                requireArguments(name, args, 1);
                if (args[0] instanceof ZPEList) {
                    return new ZPEBoolean(((ZPEList) args[0]).isEmpty());
                }
                if (args[0] instanceof ZPEMap) {
                    return new ZPEBoolean(((ZPEMap) args[0]).isEmpty());
                }
                return new ZPEBoolean(args[0] == null || args[0].toString().isEmpty());

            case "list_get_length":
            case "count":
            case "$hypr_member_length":
                requireArguments(name, args, 1);
                if (args[0] instanceof ZPEList) {
                    return new ZPENumber(((ZPEList) args[0]).size());
                }
                if (args[0] instanceof ZPEMap) {
                    return new ZPENumber(((ZPEMap) args[0]).size());
                }
                if (args[0] instanceof ZPEString) {
                    return new ZPENumber(args[0].toString().length());
                }
                if (args[0] instanceof ZPEExpressionQuery) {
                    return new ZPENumber(((ZPEExpressionQuery) args[0]).size());
                }
                throw new ZPERuntimeException(
                        "HYPR " + name + " requires a list, map, string, or query.");

            case "$hypr_member_to_list":
                requireArguments(name, args, 1);
                if (args[0] instanceof ZPEExpressionQuery) {
                    return ((ZPEExpressionQuery) args[0]).asList();
                }
                throw new ZPERuntimeException("HYPR to_list requires a ZEQL query.");

            case "string_get_length":
                requireArguments(name, args, 1);
                return new ZPENumber(args[0].toString().length());

            case "string_to_lowercase":
                requireArguments(name, args, 1);
                return ZPEString.newStr(args[0].toString().toLowerCase());

            case "string_to_uppercase":
                requireArguments(name, args, 1);
                if (args[0] == null) {
                    return new ZPENumber(0);
                }
                return ZPEString.newStr(args[0].toString().toUpperCase());

            case "string_starts_with":
                requireArguments(name, args, 2);
                return new ZPEBoolean(args[0].toString().startsWith(args[1].toString()));

            case "string_ends_with":
                requireArguments(name, args, 2);
                return new ZPEBoolean(args[0].toString().endsWith(args[1].toString()));

            case "string_contains":
                if (args.length < 2) {
                    throw new ZPERuntimeException(
                            "HYPR string_contains requires text and at least one search value.");
                }
                String text = args[0].toString();
                for (int index = 1; index < args.length; index++) {
                    if (!text.contains(args[index].toString())) {
                        return ZPEBoolean.FALSE();
                    }
                }
                return ZPEBoolean.TRUE();

            case "string_trim":
                if (args.length == 1) {
                    return ZPEString.newStr(args[0].toString().trim());
                }
                return environment.invokePredefinedFunction(name, args);

            case "string_compare":
                requireArguments(name, args, 2);
                return new ZPENumber(Integer.signum(
                        args[0].toString().compareTo(args[1].toString())));

            case "list_set_at_index":
                requireArguments(name, args, 3);
                return setIndex(args[0], args[1], args[2]);

            case "list_add_element":
                requireArguments(name, args, 2);
                if (!(args[0] instanceof ZPEList)) {
                    throw new ZPERuntimeException("HYPR list_add_element requires a list.");
                }
                ((ZPEList) args[0]).add(args[1]);
                return args[0];

            case "list_slice":
                if (args.length < 2 || args.length > 3
                        || !(args[0] instanceof ZPEList)
                        || !(args[1] instanceof ZPENumber)) {
                    throw new ZPERuntimeException(
                            "HYPR list_slice requires a list, offset, and optional length.");
                }
                ZPEList list = (ZPEList) args[0];
                int offset = ((ZPENumber) args[1]).intValue();
                int length = args.length == 3
                        ? ((ZPENumber) args[2]).intValue()
                        : list.size() - offset;
                ZPEList slice = new ZPEList();
                for (int index = offset; index < offset + length; index++) {
                    slice.add(list.get(index));
                }
                return slice;

            case "list_swap_elements":
                requireArguments(name, args, 3);
                if (!(args[0] instanceof ZPEList)
                        || !(args[1] instanceof ZPENumber)
                        || !(args[2] instanceof ZPENumber)) {
                    throw new ZPERuntimeException(
                            "HYPR list_swap_elements requires a list and two indices.");
                }
                ZPEList target = (ZPEList) args[0];
                int firstIndex = ((ZPENumber) args[1]).intValue();
                int secondIndex = ((ZPENumber) args[2]).intValue();
                ZPEType temp = target.get(firstIndex);
                target.set(firstIndex, target.get(secondIndex));
                target.set(secondIndex, temp);
                return target;

            case "$hypr_iterable_values":
                requireArguments(name, args, 1);
                if (args[0] instanceof ZPEList) {
                    return args[0];
                }
                if (args[0] instanceof ZPEMap) {
                    ZPEList keys = new ZPEList();
                    keys.addAll(((ZPEMap) args[0]).keySet());
                    return keys;
                }
                if (args[0] instanceof ZPEString) {
                    return args[0];
                }
                if (args[0] instanceof ZPEExpressionQuery) {
                    return args[0];
                }
                throw new ZPERuntimeException(
                        "HYPR for-each requires a list, map, string, or query.");

            case "Math~random_number":
                requireArguments(name, args, 2);
                return new MathModule.random_number_Command().call(args, environment);

            case "time":
                requireArguments(name, args, 0);
                return new ZPENumber(Math.floor(Math.round(System.nanoTime() / 1000000.0) * 100) / 100.0d);

            case "$hypr_is_type_of":
                requireArguments(name, args, 2);
                if (!(args[0] instanceof ZPEObject)) {
                    return ZPEBoolean.FALSE();
                }
                String typeName = args[1].toString();
                ZPEObject object = (ZPEObject) args[0];
                return new ZPEBoolean(
                        object.isInstanceOf(typeName)
                                || program != null && program.isInstanceOf(object, typeName));

            case "$hypr_this":
                ZPEObject receiver = CURRENT_RECEIVER.get();
                if (receiver == null) {
                    throw new ZPERuntimeException(
                            "HYPR object method has no bound receiver.");
                }
                return receiver;

            default:
                if (environment != null) {
                    return environment.invokePredefinedFunction(name, args);
                }
                throw new ZPERuntimeException(
                        "HYPR cannot currently resolve runtime function `" + name + "`.");
        }
    }

    private static void requireArguments(String name, ZPEType[] args, int expected) {
        if (args.length != expected) {
            throw new ZPERuntimeException("HYPR builtin `" + name + "` expected "
                    + expected + " arguments but received " + args.length + ".");
        }
    }

    static ZPEType withProgram(HYPRProgram program, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram previous = CURRENT_PROGRAM.get();
        CURRENT_PROGRAM.set(program);
        try {
            return invocation.invoke();
        } finally {
            if (previous == null) {
                CURRENT_PROGRAM.remove();
            } else {
                CURRENT_PROGRAM.set(previous);
            }
        }
    }

    static ZPEType withReceiver(ZPEObject receiver, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        ZPEObject previous = CURRENT_RECEIVER.get();
        CURRENT_RECEIVER.set(receiver);
        try {
            return invocation.invoke();
        } finally {
            if (previous == null) {
                CURRENT_RECEIVER.remove();
            } else {
                CURRENT_RECEIVER.set(previous);
            }
        }
    }

    static ZPEType withFrame(HYPRFrame frame, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        HYPRFrame previous = bindFrame(frame);
        try {
            return invocation.invoke();
        } finally {
            restoreFrame(previous);
        }
    }

    public static HYPRFrame bindFrame(HYPRFrame frame) {
        HYPRFrame previous = CURRENT_FRAME.get();
        CURRENT_FRAME.set(frame);
        return previous;
    }

    public static void restoreFrame(HYPRFrame frame) {
        if (frame == null) {
            CURRENT_FRAME.remove();
        } else {
            CURRENT_FRAME.set(frame);
        }
    }

    public static HYPRFrame currentFrame() {
        return CURRENT_FRAME.get();
    }

    public static ZPEType createException(Throwable error, ZPERuntimeEnvironment environment) {
        String message = error.getMessage();
        if (message == null || message.isEmpty()) {
            message = error.getClass().getSimpleName();
        }
        return new ExceptionObject(environment, null, message);
    }

    static ZPEType withCaptureScope(ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return withCaptureScope(new HashMap<>(), invocation);
    }

    static ZPEType withCaptureScope(
            Map<String, ZPEType> captures, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return pushCaptureScope(new HashMap<>(captures), invocation);
    }

    static ZPEType withMutableCaptureScope(
            Map<String, ZPEType> captures, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return pushCaptureScope(captures, invocation);
    }

    private static ZPEType pushCaptureScope(
            Map<String, ZPEType> scope, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        scopes.push(scope);
        try {
            return invocation.invoke();
        } finally {
            scopes.pop();
            if (scopes.isEmpty()) {
                CAPTURE_SCOPES.remove();
            }
        }
    }

    public static ZPEType createClosure(int id, ZPEType[] captures) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR cannot create a closure outside a compiled program.");
        }
        return program.createClosure(id, captures);
    }

    public static ZPEType callClosure(
            ZPERuntimeEnvironment environment, ZPEType callable, ZPEType[] args)
            throws ExitHalt, BreakPointHalt {
        if (callable instanceof HYPRFunctionReference) {
            return ((HYPRFunctionReference) callable).invoke(environment, args);
        }
        if (!(callable instanceof HYPRClosure)) {
            throw new ZPERuntimeException("HYPR callable invocation requires a function.");
        }
        return ((HYPRClosure) callable).invoke(environment, args);
    }

    public static ZPEType createQuery(
            ZPERuntimeEnvironment environment,
            ZPEType source,
            ZPEType whereClause,
            ZPEType selectClause)
            throws ExitHalt, BreakPointHalt {
        if (!(source instanceof Iterable<?>)) {
            throw new ZPERuntimeException("ZEQL query source is not iterable.");
        }

        return new ZPEExpressionQuery(
                (Iterable) source,
                whereClause == null
                        ? null
                        : () -> {
                            ZPEType[] args = new ZPEType[1];
                            return value -> {
                                args[0] = value;
                                return callClosure(environment, whereClause, args);
                            };
                        },
                () -> {
                    ZPEType[] args = new ZPEType[1];
                    return value -> {
                        args[0] = value;
                        return callClosure(environment, selectClause, args);
                    };
                }
        );
    }

    public static void setCaptured(String name, ZPEType value) {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        if (!scopes.isEmpty()) {
            scopes.peek().put(name, value);
        }
    }

    public static ZPEType getCaptured(String name) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                return scope.get(name);
            }
        }
        throw new ZPERuntimeException("HYPR could not resolve captured variable `" + name + "`.");
    }

    static Map<String, ZPEType> captureOwner(String name, ZPEType value) {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        for (Map<String, ZPEType> scope : scopes) {
            if (scope.containsKey(name)) {
                return scope;
            }
        }
        if (scopes.isEmpty()) {
            throw new ZPERuntimeException("HYPR cannot bind captured variable `" + name + "`.");
        }
        scopes.peek().put(name, value);
        return scopes.peek();
    }

    public static ZPEType capturedOr(String name, ZPEType fallback) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                return scope.get(name);
            }
        }
        return fallback;
    }

    public static boolean isTruthy(ZPEType value) {
        return ZPEHelperFunctions.ToBoolean(value);
    }

    public static void validateArgumentCount(
            String name, int expected, ZPEType[] args) {
        if (args.length != expected) {
            throw new ZPERuntimeException("HYPR function `" + name + "` expected "
                    + expected + " arguments but received " + args.length + ".");
        }
    }

    public static void print(ZPERuntimeEnvironment environment, ZPEType[] values)
            throws ExitHalt, BreakPointHalt {
        if (environment == null) {
            throw new ZPERuntimeException("HYPR PRINT requires a ZPERuntimeEnvironment.");
        }
        try {
            environment.printValues(values);
        } catch (ZPEException | InternalException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    private static void requireNumbers(String operation, ZPEType left, ZPEType right) {
        if (!(left instanceof ZPENumber && right instanceof ZPENumber)) {
            throw unsupported(operation, left, right);
        }
    }

    private static boolean isIntegral(Number number) {
        return number instanceof Byte
                || number instanceof Short
                || number instanceof Integer
                || number instanceof Long;
    }

    private static ZPEBoolean booleanValue(boolean value) {
        return value ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
    }

    private static ZPERuntimeException unsupported(
            String operation, ZPEType left, ZPEType right) {
        return new ZPERuntimeException("HYPR cannot " + operation + " values of type "
                + typeName(left) + " and " + typeName(right) + ".");
    }

    private static String typeName(ZPEType value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }

    @FunctionalInterface
    interface ProgramInvocation {
        ZPEType invoke() throws ExitHalt, BreakPointHalt;
    }

    /**
     * Small thread-local stack of one-slot argument arrays.
     *
     * <p>Recursive fast calls need their arguments to remain alive while the
     * callee also makes fast calls. A depth-indexed stack avoids sharing a
     * single mutable array, reuses arrays between calls and is dropped once the
     * active call chain unwinds.</p>
     */
    private static final class SelfArgumentPool {
        private final List<ZPEType[]> oneArgumentFrames = new ArrayList<>();
        private int depth;

        ZPEType[] acquireOne(ZPEType value) {
            if (depth == oneArgumentFrames.size()) {
                oneArgumentFrames.add(new ZPEType[1]);
            }
            ZPEType[] args = oneArgumentFrames.get(depth++);
            args[0] = value;
            return args;
        }

        void releaseOne(ZPEType[] args) {
            // Drop the value before the frame becomes reusable so the pooled
            // slot does not keep it reachable.
            args[0] = null;
            depth--;
        }

        boolean isIdle() {
            return depth == 0;
        }
    }
}
