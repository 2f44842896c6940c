/*
 * Indexes a program's functions, structures, records, instance and static methods and static field
 * values, and runs them through compiled HYPR call targets. Targets are lowered and compiled on
 * first use by targetFor and cached under a key: a plain function name, "Type::method" or
 * "Type::static::method". Function targets are also stored in per-function FunctionCallSite
 * objects so that repeat calls skip the map lookup. Objects built by construct are tracked weakly
 * with their structure type and field visibility, and a per-thread access owner, set around each
 * method call, decides private and protected access and where super calls resolve. refresh
 * rebuilds the whole index, and the invalidate methods drop compiled targets and restored plans.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.CompiledProgramIndex;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Program-wide HYPR context for function graphs and compiled-target caches.
 */
public final class HYPRProgram {
    /**
     * Keyed by declaration id, with nested functions flattened into the same map, so a later
     * declaration with an id already present replaces the earlier one.
     */
    private final Map<String, IAST> functions = new LinkedHashMap<>();
    /**
     * Holds one call site for each entry in functions, under the same key; these carry the
     * fast-path compiled target used by call.
     */
    private final Map<String, FunctionCallSite> functionCallSites = new LinkedHashMap<>();
    /**
     * Keys are a plain function name, "Structure::method" or "Structure::static::method";
     * lowerCacheablePlans produces the same keys.
     */
    private final Map<String, HYPR.HYPRCallTarget> targets = new LinkedHashMap<>();
    /**
     * Seeded by the constructor and consumed by targetFor, which removes a plan when it compiles
     * it, so each restored plan is compiled at most once.
     */
    private final Map<String, HYPR.HYPRExecutionPlan> restoredPlans = new LinkedHashMap<>();
    private final Map<String, IAST> structures = new LinkedHashMap<>();
    private final Map<String, IAST> records = new LinkedHashMap<>();
    /**
     * Holds only the methods declared directly on each structure; inherited methods are found by
     * walking parent links at lookup time.
     */
    private final Map<String, Map<String, IAST>> methods = new LinkedHashMap<>();
    private final Map<String, Map<String, IAST>> staticMethods = new LinkedHashMap<>();
    /**
     * Keyed "Structure~field", for example "Counter~total"; staticScope and storeStaticScope
     * convert between this form and bare field names.
     */
    private final Map<String, ZPEType> staticProperties = new LinkedHashMap<>();
    /**
     * Objects are keyed by identity (ZPEObject keeps Object's equals), so two equal objects still
     * keep separate types and visibility, and weakly, so an object that the program drops is not
     * held here.
     */
    private final Map<ZPEObject, String> receiverTypes = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Objects returned by a registered native constructor; callMethod sends calls on these only to
     * their native method properties.
     */
    private final Set<ZPEObject> nativeReceivers =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * Maps each constructed object's field names (without the leading $) to the declaring
     * structure and scope byte, for enforceFieldVisibility.
     */
    private final Map<ZPEObject, Map<String, MemberVisibility>> fieldVisibility =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Name of the structure whose method is running on this thread, or null outside any method, in
     * which case every non-public check fails.
     */
    private final ThreadLocal<String> accessOwner = new ThreadLocal<>();
    private final HYPR.HYPRTargetCompiler compiler;

    /**
     * Collects function declarations from the current program state.
     */
    public HYPRProgram(IAST programAST, HYPR.HYPRTargetCompiler compiler) {
        this(programAST, compiler, null);
    }

    /**
     * Collects function declarations and optionally seeds previously compiled targets.
     */
    public HYPRProgram(IAST programAST, HYPR.HYPRTargetCompiler compiler,
                       Map<String, HYPR.HYPRCallTarget> cachedTargets) {
        this(programAST, compiler, cachedTargets, null);
    }

    /**
     * A compiled program index is used when the AST carries one; otherwise the AST is walked. A
     * null AST leaves every map empty, because the walk loops zero times.
     */
    HYPRProgram(IAST programAST, HYPR.HYPRTargetCompiler compiler,
                Map<String, HYPR.HYPRCallTarget> cachedTargets,
                Map<String, HYPR.HYPRExecutionPlan> cachedPlans) {
        this.compiler = compiler;
        CompiledProgramIndex compiledIndex = programAST == null ? null : programAST.getCompiledProgramIndex();
        if (compiledIndex == null) collectProgramFunctions(programAST);
        else collectIndexedProgram(compiledIndex);
        if (cachedPlans != null) {
            restoredPlans.putAll(cachedPlans);
            // The top-level plan is never restored, so only function and method keys stay in this
            // map.
            restoredPlans.remove("$hypr_top_level");
        }
        // Seeded targets are installed with the capture-scope flag set to true because their plans
        // are unknown here. Keys with no matching call site, such as method keys, are kept only in
        // targets.
        if (cachedTargets != null) {
            targets.putAll(cachedTargets);
            for (Map.Entry<String, HYPR.HYPRCallTarget> cached : cachedTargets.entrySet()) {
                FunctionCallSite callSite = functionCallSites.get(cached.getKey());
                if (callSite != null) callSite.install(cached.getValue(), true);
            }
        }
    }

    /**
     * Index entries are taken as already located; module bodies are still walked node by node
     * through left, middle and value.
     */
    private void collectIndexedProgram(CompiledProgramIndex index) {
        for (IAST function : index.functions().values()) collectFunction(function);
        for (IAST structure : index.structures().values()) collectStructure(structure);
        records.putAll(index.records());
        for (IAST module : index.modules().values()) {
            collectProgramFunctions(module.left);
            collectProgramFunctions(module.middle);
            if (module.value instanceof IAST) collectProgramFunctions((IAST) module.value);
        }
    }

    /**
     * Lowers every function, instance method and static method into a map under the same keys
     * targetFor uses, so the result can later be passed back in as cachedPlans.
     */
    Map<String, HYPR.HYPRExecutionPlan> lowerCacheablePlans() {
        Map<String, HYPR.HYPRExecutionPlan> plans = new LinkedHashMap<>();
        for (Map.Entry<String, IAST> function : functions.entrySet()) {
            addCacheablePlan(plans, function.getKey(), function.getValue());
        }
        for (Map.Entry<String, Map<String, IAST>> structure : methods.entrySet()) {
            for (Map.Entry<String, IAST> method : structure.getValue().entrySet()) {
                addCacheablePlan(plans, structure.getKey() + "::" + method.getKey(), method.getValue());
            }
        }
        for (Map.Entry<String, Map<String, IAST>> structure : staticMethods.entrySet()) {
            for (Map.Entry<String, IAST> method : structure.getValue().entrySet()) {
                addCacheablePlan(plans, structure.getKey() + "::static::" + method.getKey(),
                        method.getValue());
            }
        }
        return plans;
    }

    /**
     * Functions whose plans create closures, or that contain nodes HYPR cannot lower, are left out
     * and are lowered again at their first call.
     */
    private void addCacheablePlan(Map<String, HYPR.HYPRExecutionPlan> plans, String key, IAST functionAST) {
        try {
            HYPR.HYPRExecutionPlan plan = HYPR.lower(functionAST);
            for (HYPR.HYPRInstruction instruction : plan.instructions()) {
                if (instruction.opcode() == HYPR.HYPROpcode.CREATE_CLOSURE) return;
            }
            plans.put(key, plan);
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            return;
        }
    }

    /**
     * Rebuilds the function graph and discards compiled targets.
     */
    public synchronized void refresh(IAST programAST) {
        // Every index and cache is emptied before re-collection. Objects built earlier lose their
        // recorded type and field visibility, so later method calls on them fall back to the
        // search by name.
        functions.clear();
        functionCallSites.clear();
        structures.clear();
        records.clear();
        methods.clear();
        staticMethods.clear();
        staticProperties.clear();
        targets.clear();
        restoredPlans.clear();
        receiverTypes.clear();
        fieldVisibility.clear();
        CompiledProgramIndex compiledIndex = programAST == null ? null : programAST.getCompiledProgramIndex();
        if (compiledIndex == null) collectProgramFunctions(programAST);
        else collectIndexedProgram(compiledIndex);
    }

    /**
     * Invalidates one cached target.
     */
    public synchronized void invalidateTarget(String functionName) {
        // Null or empty names are ignored.
        if (functionName == null || functionName.isEmpty()) return;
        // Entries may be stored under the given name or under its resolved form, for example
        // "Math::add" and "add", so both are removed.
        targets.remove(functionName);
        targets.remove(resolveName(functionName));
        restoredPlans.remove(functionName);
        restoredPlans.remove(resolveName(functionName));
        // Clearing the call site makes the next call go through targetFor, which recompiles and
        // reinstalls a target.
        FunctionCallSite callSite = functionCallSites.get(resolveName(functionName));
        if (callSite != null) callSite.clear();
    }

    /**
     * Invalidates every cached target.
     */
    public synchronized void invalidateTargets() {
        targets.clear();
        restoredPlans.clear();
        for (FunctionCallSite callSite : functionCallSites.values()) callSite.clear();
    }

    /**
     * Reports the number of currently retained compiled call targets.
     */
    public synchronized int cachedTargetCount() {
        // Counts compiled or seeded targets only; restored plans that are not yet compiled are not
        // included.
        return targets.size();
    }

    /**
     * Recursively records function, structure and record declarations.
     */
    private void collectProgramFunctions(IAST node) {
        // Walks the sibling chain through next. Only non-declaration nodes are descended into;
        // function bodies are handled by collectFunction and structure bodies by collectStructure.
        // Records are stored as their raw declaration node.
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == FUNCTION) collectFunction(current);
            else if (current.type == STRUCTURE || current.type == -32
                    || current.type == -33) collectStructure(current);
            else if (current.type == RECORD) records.put(current.id, current);
            else {
                collectProgramFunctions(current.left);
                collectProgramFunctions(current.middle);
                if (current.value instanceof IAST) collectProgramFunctions((IAST) current.value);
            }
        }
    }

    /**
     * Rebuilds this structure's instance and static method maps from its own members, replacing
     * any earlier maps under the same id.
     */
    private void collectStructure(IAST structure) {
        structures.put(structure.id, structure);
        Map<String, IAST> instanceMethods = new LinkedHashMap<>();
        Map<String, IAST> classStatics = new LinkedHashMap<>();
        for (IAST member = structureMembers(structure); member != null;
             member = member.next) {
            if (member.type == FUNCTION) instanceMethods.put(member.id, member);
            else if (member.type == STATIC_FUNCTION) classStatics.put(member.id, member);
            else if (member.type == STATIC_FIELD && member.middle != null
                    && member.middle.type == VARIABLE && member.value instanceof IAST) {
                // The initialiser must be a literal value, because constantValue throws for
                // anything else, so a static field with a runtime expression makes collection
                // fail.
                staticProperties.put(structure.id + "~" + member.middle.id,
                        constantValue((IAST) member.value));
            }
        }
        // Instance and static methods are not put into functions, so they get no call site and are
        // compiled only through targetFor.
        methods.put(structure.id, instanceMethods);
        staticMethods.put(structure.id, classStatics);
    }

    /**
     * Records a function declaration and any nested function declarations.
     */
    private void collectFunction(IAST functionAST) {
        // A new call site replaces any earlier one under the same id, together with its compiled
        // target.
        functions.put(functionAST.id, functionAST);
        functionCallSites.put(functionAST.id, new FunctionCallSite(functionAST));
        collectNestedFunctions(functionAST.left);
    }

    /**
     * Nested functions are registered globally under their own ids, as if declared at top level.
     */
    private void collectNestedFunctions(IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == FUNCTION) collectFunction(current);
            else {
                collectNestedFunctions(current.left);
                collectNestedFunctions(current.middle);
                if (current.value instanceof IAST) collectNestedFunctions((IAST) current.value);
            }
        }
    }

    /**
     * Returns an embeddable target for one named function.
     */
    public HYPR.HYPRCallTarget entry(String functionName)
            throws HYPR.HYPRUnsupportedNodeException {
        // The target is compiled now, so an unknown or unsupported function fails here with
        // HYPRUnsupportedNodeException rather than at the first invocation.
        target(functionName);
        // The argument array is cloned because prepareArguments may overwrite its entries in place
        // with copied values.
        return (environment, arguments) -> HYPRExecutionSupport
                .withProgram(this, () -> call(environment, functionName, arguments.clone()));
    }

    /**
     * Calls a named function through this program.
     */
    ZPEType call(ZPERuntimeEnvironment environment, String functionName, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        FunctionCallSite callSite = functionCallSite(functionName);
        if (callSite == null) {
            throw new ZPERuntimeException("HYPR could not find function `" + functionName + "`.");
        }
        return call(environment, callSite, arguments);
    }

    FunctionCallSite functionCallSite(String functionName) {
        return functionCallSites.get(resolveName(functionName));
    }

    ZPEType call(ZPERuntimeEnvironment environment, FunctionCallSite callSite,
                 ZPEType[] suppliedArguments) throws ExitHalt, BreakPointHalt {
        try {
            // Uses the target already installed on the call site when one exists; otherwise it
            // compiles through targetFor.
            HYPR.HYPRCallTarget callTarget = callSite.target(this);
            // A variadic function receives every supplied argument packed into a single list, with
            // no count check and no defaults; for example, arguments (1, 2, 3) arrive as one list
            // [1, 2, 3].
            ZPEType[] arguments = callSite.variadic ? packVariadic(suppliedArguments)
                    : prepareArguments(environment, callSite.function, callSite.parameters,
                    suppliedArguments);
            // The capture scope is skipped only after an installed target's plan has been shown to
            // use no captures; until then the flag stays true.
            return callSite.requiresCaptureScope
                    ? HYPRExecutionSupport.withCaptureScope(() -> callTarget.invoke(environment, arguments))
                    : callTarget.invoke(environment, arguments);
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            throw new ZPERuntimeException(unsupported.getMessage());
        }
    }

    /**
     * Records are checked first, by the name as given. Declared structures come next. Any other
     * name is built as a registered native object from the environment, and a missing environment
     * means the name is not found.
     */
    ZPEType construct(ZPERuntimeEnvironment environment, String structureName, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        String resolvedStructure = resolveStructureName(structureName);
        if (records.containsKey(structureName)) {
            return constructRecord(environment, structureName, arguments);
        }
        if (structures.get(resolvedStructure) == null) {
            ZPEObject nativeObject = environment == null ? null : environment.createRegisteredObject(structureName);
            if (nativeObject != null) {
                // Registering the object as native makes callMethod dispatch its methods natively;
                // a native _construct runs only when it is a native method property.
                nativeReceivers.add(nativeObject);
                ZPEType constructor = nativeObject.getProperty("_construct");
                if (constructor instanceof ZPEObjectNativeMethod) {
                    callNativeMethod(environment, nativeObject,
                            (ZPEObjectNativeMethod) constructor, arguments);
                }
                return nativeObject;
            }
            throw new ZPERuntimeException("HYPR could not find structure `" + structureName + "`.");
        }
        ZPEObject object = new ZPEObject("");
        // The visibility map must exist before initialiseFields, which writes into it through
        // fieldVisibility.get(object).
        fieldVisibility.put(object, new HashMap<>());
        initialiseFields(object, resolvedStructure);
        // Method names are added as UNDEFINED properties carrying each method's scope, after the
        // fields, so a method replaces a field of the same name.
        initialiseMethodMetadata(object, resolvedStructure);
        object.setRuntime(environment);
        object.setId(resolvedStructure);
        // The type is recorded before _construct runs, so method calls inside the constructor
        // resolve through the structure and its parents.
        receiverTypes.put(object, resolvedStructure);
        // _construct may be inherited from a parent; when none exists, the arguments are ignored.
        if (resolveMethod(resolvedStructure, "_construct") != null) {
            callMethod(environment, object, "_construct", arguments);
        }
        return object;
    }

    /**
     * Each field first gets its default, or null when it has none, in declaration order; the
     * arguments then overwrite the first fields by position. For example, fields a and b with
     * arguments (5) give a = 5 and b = its default. The record is locked before it is returned.
     */
    private ZPERecord constructRecord(ZPERuntimeEnvironment environment, String recordName,
                                      ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        IAST declaration = records.get(recordName);
        ZPERecord record = new ZPERecord(null, recordName);
        int fieldCount = 0;
        for (IAST field = declaration.value instanceof IAST ? (IAST) declaration.value : null; field != null;
             field = field.next) {
            ZPEType defaultValue = field.value instanceof IAST
                    ? evaluateRecordDefault(environment, recordName, field) : null;
            record.addField(field.id, ZPEHelperFunctions
                    .createTypedVariable(field.id, defaultValue, 2, null, field.type));
            fieldCount++;
        }
        if (arguments.length > fieldCount) {
            throw new ZPERuntimeException("Record `" + recordName + "` expected at most " + fieldCount
                    + " arguments but received " + arguments.length + ".");
        }
        int index = 0;
        for (IAST field = declaration.value instanceof IAST ? (IAST) declaration.value : null;
             field != null && index < arguments.length; field = field.next) {
            record.setField(field.id, arguments[index++]);
        }
        record.lock();
        return record;
    }

    private ZPEType evaluateRecordDefault(ZPERuntimeEnvironment environment, String recordName,
                                          IAST field) throws ExitHalt, BreakPointHalt {
        // Wraps the default expression in a synthetic function that returns a copy of it, so the
        // synthetic tree shares no nodes with the declaration. The function is compiled on every
        // construction and run with no arguments inside a fresh capture scope.
        IAST function = new IAST();
        function.type = FUNCTION;
        function.id = "$hypr_record_default_" + recordName + "_" + field.id;
        IAST returnNode = new IAST();
        returnNode.type = RETURN;
        returnNode.left = IAST.copy((IAST) field.value);
        function.left = returnNode;
        try {
            HYPR.HYPRCallTarget target = compiler.compile(HYPR.lower(function));
            return HYPRExecutionSupport.withCaptureScope(() -> target.invoke(environment, new ZPEType[0]));
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            throw new ZPERuntimeException(unsupported.getMessage());
        }
    }

    /**
     * Parent fields are set first, so a child that assigns the same field replaces both its value
     * and its visibility owner. Only ASSIGN members whose target is a VARIABLE and whose value is
     * a node count as fields.
     */
    private void initialiseFields(ZPEObject object, String structureName) {
        IAST structure = structures.get(structureName);
        if (structure == null) return;
        String parent = parentName(structure);
        if (parent != null) initialiseFields(object, resolveStructureName(parent));
        for (IAST member = structureMembers(structure); member != null;
             member = member.next) {
            if (member.type == ASSIGN && member.middle != null
                    && member.middle.type == VARIABLE && member.value instanceof IAST) {
                object.setProperty(propertyName(member.middle.id), constantValue((IAST) member.value),
                        member.getScope(), TYPE_MIXED);
                fieldVisibility.get(object).put(propertyName(member.middle.id),
                        new MemberVisibility(structureName, member.getScope()));
            }
        }
    }

    /**
     * Parents are handled first, so an overriding child method's scope replaces the parent's on
     * the placeholder property.
     */
    private void initialiseMethodMetadata(ZPEObject object, String structureName) {
        IAST structure = structures.get(structureName);
        if (structure == null) return;
        String parent = parentName(structure);
        if (parent != null) initialiseMethodMetadata(object, resolveStructureName(parent));
        Map<String, IAST> structureMethods = methods.get(structureName);
        if (structureMethods == null) return;
        for (Map.Entry<String, IAST> method : structureMethods.entrySet()) {
            object.setProperty(method.getKey(), ZPE.UNDEFINED, method.getValue().getScope(),
                    TYPE_MIXED);
        }
    }

    /**
     * Members sit under value when it is a node, and otherwise under left.
     */
    private IAST structureMembers(IAST structure) {
        return structure.value instanceof IAST ? (IAST) structure.value : structure.left;
    }

    /**
     * Resolution order: native receivers; the recorded type and its parents; for objects with no
     * known type, a search of every structure's own methods; then a native method property;
     * otherwise an error. A type found by the search is recorded for later calls.
     */
    ZPEType callMethod(ZPERuntimeEnvironment environment, ZPEObject object,
                       String methodName, ZPEType[] suppliedArguments) throws ExitHalt, BreakPointHalt {
        if (nativeReceivers.contains(object)) {
            ZPEType property = object.getProperty(methodName);
            if (property instanceof ZPEObjectNativeMethod) {
                return callNativeMethod(environment, object,
                        (ZPEObjectNativeMethod) property, suppliedArguments);
            }
            throw new ZPERuntimeException("HYPR could not resolve native object method `"
                    + methodName + "`.");
        }
        String receiverType = receiverTypes.get(object);
        ResolvedMember resolved = resolveMethodMember(receiverType, methodName);
        IAST method = resolved == null ? null : resolved.node;
        if (method == null) {
            // If two structures both declare the method, for example "draw", an object with no
            // recorded type cannot choose between them, and the call throws.
            for (Map.Entry<String, Map<String, IAST>> type : methods.entrySet()) {
                IAST candidate = type.getValue().get(methodName);
                if (candidate != null) {
                    if (method != null) {
                        throw new ZPERuntimeException("HYPR object method `" + methodName
                                + "` is ambiguous without a receiver type.");
                    }
                    method = candidate;
                    receiverType = type.getKey();
                    resolved = new ResolvedMember(receiverType, candidate);
                }
            }
            if (method != null) receiverTypes.put(object, receiverType);
        }
        if (method == null) {
            ZPEType property = object.getProperty(methodName);
            if (property instanceof ZPEObjectNativeMethod) {
                return callNativeMethod(environment, object,
                        (ZPEObjectNativeMethod) property, suppliedArguments);
            }
            throw new ZPERuntimeException("HYPR could not resolve object method `" + methodName + "`.");
        }
        // Visibility is checked against the caller's access owner, before withAccessOwner switches
        // it to the declaring structure.
        enforceVisibility(resolved.owner, methodName, resolved.node.getScope(), true);
        // The key uses the declaring structure, so every subclass calling an inherited method
        // shares one compiled target.
        String targetKey = resolved.owner + "::" + methodName;
        try {
            HYPR.HYPRCallTarget target = targetFor(targetKey, method);
            // The body runs with the declaring structure as access owner, so that structure's
            // private members are reachable. Arguments go straight to the target, without the
            // copying, count check or defaults that prepareArguments applies to functions.
            return withAccessOwner(resolved.owner, () -> HYPRExecutionSupport.withReceiver(object,
                    () -> HYPRExecutionSupport.withCaptureScope(
                            () -> target.invoke(environment, suppliedArguments))));
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            throw new ZPERuntimeException(unsupported.getMessage());
        }
    }

    /**
     * Arguments are matched to parameter names by position, and fewer arguments than names is
     * allowed, leaving the missing names out of the map. The permission level is checked only when
     * an environment is given, and an ExitHalt from the method becomes a runtime exception.
     */
    private ZPEType callNativeMethod(ZPERuntimeEnvironment environment, ZPEObject object,
                                     ZPEObjectNativeMethod method, ZPEType[] suppliedArguments) {
        String[] parameterNames = method.getParameterNames();
        if (suppliedArguments.length > parameterNames.length) {
            throw new ZPERuntimeException("HYPR object method `" + method.getName()
                    + "` expected at most " + parameterNames.length + " arguments but received "
                    + suppliedArguments.length + ".");
        }
        if (environment != null && environment.getPermissionLevel() < method.getRequiredPermissionLevel()) {
            throw new ZPERuntimeException("HYPR object method `" + method.getName()
                    + "` requires permission level " + method.getRequiredPermissionLevel() + ".");
        }
        HashMap<String, ZPEType> arguments = new HashMap<>();
        for (int index = 0; index < suppliedArguments.length; index++) {
            arguments.put(parameterNames[index], suppliedArguments[index]);
        }
        try {
            return method.run(arguments, object);
        } catch (ExitHalt exit) {
            throw new ZPERuntimeException(exit.getMessage());
        }
    }

    /**
     * The parent is taken from the current access owner, not from the receiver's type. For C
     * extends B extends A, a super call inside B's method resolves from A even when the receiver
     * is a C. Outside any method, the owner is null and the call throws.
     */
    ZPEType callSuperMethod(ZPERuntimeEnvironment environment, ZPEObject object,
                            String methodName, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        String owner = accessOwner.get();
        IAST ownerAST = owner == null ? null : structures.get(owner);
        String parent = ownerAST == null ? null : parentName(ownerAST);
        ResolvedMember resolved = parent == null ? null
                : resolveMethodMember(resolveStructureName(parent), methodName);
        if (resolved == null) {
            throw new ZPERuntimeException("No parent function "
                    + (owner == null ? "" : owner + "::") + methodName + " defined ");
        }
        enforceVisibility(resolved.owner, methodName, resolved.node.getScope(), true);
        String targetKey = resolved.owner + "::" + methodName;
        try {
            HYPR.HYPRCallTarget target = targetFor(targetKey, resolved.node);
            return withAccessOwner(resolved.owner, () -> HYPRExecutionSupport.withReceiver(object,
                    () -> HYPRExecutionSupport.withCaptureScope(
                            () -> target.invoke(environment, arguments))));
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            throw new ZPERuntimeException(unsupported.getMessage());
        }
    }

    /**
     * The method runs against a copy of the declaring structure's static fields, so an inherited
     * static method reads and writes that structure's fields. The finally block writes the copy
     * back even when the call throws.
     */
    ZPEType callStatic(ZPERuntimeEnvironment environment, String structureName,
                       String methodName, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        ResolvedMember resolved = resolveStaticMethodMember(
                resolveStructureName(structureName), methodName);
        if (resolved == null) {
            throw new ZPERuntimeException("No static function " + structureName
                    + "::" + methodName + " defined ");
        }
        enforceVisibility(resolved.owner, methodName, resolved.node.getScope(), true);
        String targetKey = resolved.owner + "::static::" + methodName;
        try {
            HYPR.HYPRCallTarget target = targetFor(targetKey, resolved.node);
            Map<String, ZPEType> scope = staticScope(resolved.owner);
            return withAccessOwner(resolved.owner, () -> {
                try {
                    return HYPRExecutionSupport.withMutableCaptureScope(scope,
                            () -> target.invoke(environment, arguments));
                } finally {
                    storeStaticScope(resolved.owner, scope);
                }
            });
        } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
            throw new ZPERuntimeException(unsupported.getMessage());
        }
    }

    /**
     * Strips the "Structure~" prefix, so "Counter~total" becomes "total"; the ~ in the prefix
     * keeps "Counter2~x" out of Counter's scope.
     */
    private synchronized Map<String, ZPEType> staticScope(String structureName) {
        Map<String, ZPEType> scope = new LinkedHashMap<>();
        String prefix = structureName + "~";
        for (Map.Entry<String, ZPEType> property : staticProperties.entrySet()) {
            if (property.getKey().startsWith(prefix)) {
                scope.put(property.getKey().substring(prefix.length()), property.getValue());
            }
        }
        return scope;
    }

    /**
     * Only names that already exist as static properties are written back, so any other names left
     * in the scope are discarded.
     */
    private synchronized void storeStaticScope(String structureName, Map<String, ZPEType> scope) {
        String prefix = structureName + "~";
        for (Map.Entry<String, ZPEType> property : scope.entrySet()) {
            if (staticProperties.containsKey(prefix + property.getKey())) {
                staticProperties.put(prefix + property.getKey(), property.getValue());
            }
        }
    }

    boolean hasStaticMethod(String structureName, String methodName) {
        return resolveStaticMethod(resolveStructureName(structureName), methodName) != null;
    }

    /**
     * Reports whether HYPR owns the named structure graph.
     */
    boolean hasStructure(String structureName) {
        return structures.containsKey(resolveStructureName(structureName));
    }

    /**
     * An object with no recorded type resolves from null and so reports false.
     */
    boolean hasMethod(ZPEObject object, String methodName) {
        return resolveMethod(receiverTypes.get(object), methodName) != null;
    }

    /**
     * Walks parent links from the object's recorded type; the visited set stops a cyclic extends
     * chain, and an object with no recorded type is never an instance.
     */
    boolean isInstanceOf(ZPEObject object, String structureName) {
        String expected = resolveStructureName(structureName);
        String current = receiverTypes.get(object);
        Set<String> visited = new HashSet<>();
        while (current != null && visited.add(current)) {
            if (current.equals(expected)) return true;
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) current = resolveStructureName(current);
        }
        return false;
    }

    private IAST resolveMethod(String structureName, String methodName) {
        ResolvedMember resolved = resolveMethodMember(structureName, methodName);
        return resolved == null ? null : resolved.node;
    }

    /**
     * The nearest declaration wins, and its structure is returned as owner for visibility checks
     * and target keys; a null start or an unknown name ends the walk with null.
     */
    private ResolvedMember resolveMethodMember(String structureName, String methodName) {
        Set<String> visited = new HashSet<>();
        String current = structureName;
        while (current != null && visited.add(current)) {
            Map<String, IAST> structureMethods = methods.get(current);
            if (structureMethods != null && structureMethods.containsKey(methodName)) {
                return new ResolvedMember(current, structureMethods.get(methodName));
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) current = resolveStructureName(current);
        }
        return null;
    }

    private IAST resolveStaticMethod(String structureName, String methodName) {
        ResolvedMember resolved = resolveStaticMethodMember(structureName, methodName);
        return resolved == null ? null : resolved.node;
    }

    private ResolvedMember resolveStaticMethodMember(String structureName, String methodName) {
        Set<String> visited = new HashSet<>();
        String current = structureName;
        while (current != null && visited.add(current)) {
            Map<String, IAST> structureMethods = staticMethods.get(current);
            if (structureMethods != null && structureMethods.containsKey(methodName)) {
                return new ResolvedMember(current, structureMethods.get(methodName));
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) current = resolveStructureName(current);
        }
        return null;
    }

    /**
     * Reads the raw variable after the visibility check, and gives UNDEFINED for a name the object
     * does not have.
     */
    ZPEType getProperty(ZPEObject object, String propertyName) {
        enforceFieldVisibility(object, propertyName);
        ZPEVariable variable = object.getRawVariable(propertyName);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }

    /**
     * An unknown name is added as a new property with scope 2 and gets no visibility entry, so
     * later accesses to it are never checked. The object, not the value, is returned.
     */
    ZPEType setProperty(ZPEObject object, String propertyName, ZPEType value) {
        enforceFieldVisibility(object, propertyName);
        ZPEVariable variable = object.getRawVariable(propertyName);
        if (variable != null) variable.setValue(value);
        else object.setProperty(propertyName, value, (byte) 2, TYPE_MIXED);
        return object;
    }

    /**
     * Objects that construct did not build have no visibility map, and names without an entry are
     * not checked.
     */
    private void enforceFieldVisibility(ZPEObject object, String propertyName) {
        Map<String, MemberVisibility> visibilities = fieldVisibility.get(object);
        MemberVisibility visibility = visibilities == null ? null : visibilities.get(propertyName);
        if (visibility != null) {
            enforceVisibility(visibility.owner, propertyName, visibility.scope, false);
        }
    }

    /**
     * Access is allowed when the running structure is the declaring one, and protected members are
     * also allowed from subclasses. For example, a protected field of A is reachable from a method
     * of B extends A but not from outside any method, and a private field of A is not reachable
     * from B.
     */
    private void enforceVisibility(String owner, String memberName, byte visibility, boolean isFunction) {
        // 2 = public, 1 = private, 0 = protected
        if (visibility == 2) return;
        String active = accessOwner.get();
        boolean allowed = owner != null && owner.equals(active);
        if (!allowed && visibility == 0 && active != null) {
            allowed = isSubclassOf(active, owner);
        }
        if (!allowed) {
            String scopeName = visibility == 1
                    ? "private" : "protected";
            if (memberName.equals("_construct")) {
                throw new ZPERuntimeException("The constructor for the object " + owner
                        + " is " + scopeName + " and cannot be accessed.");
            }
            // Field names are shown with a leading $ to match source spelling, so "count" is
            // reported as "$count".
            String displayName = isFunction || memberName.startsWith("$") ? memberName : ("$" + memberName);
            throw new ZPERuntimeException("The " + (isFunction ? "function " : "variable ")
                    + displayName + " is " + scopeName + " and cannot be accessed.");
        }
    }

    /**
     * The walk starts at the descendant itself, so a structure counts as its own subclass.
     */
    private boolean isSubclassOf(String descendant, String ancestor) {
        String current = resolveStructureName(descendant);
        Set<String> visited = new HashSet<>();
        while (current != null && visited.add(current)) {
            if (current.equals(ancestor)) return true;
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) current = resolveStructureName(current);
        }
        return false;
    }

    /**
     * The previous owner is restored afterwards, so when A's method calls B's method, access
     * returns to A's rules; with no previous owner the thread-local entry is removed.
     */
    private ZPEType withAccessOwner(String owner, HYPRExecutionSupport.ProgramInvocation action)
            throws ExitHalt, BreakPointHalt {
        String previous = accessOwner.get();
        accessOwner.set(owner);
        try {
            return action.invoke();
        } finally {
            if (previous == null) accessOwner.remove();
            else accessOwner.set(previous);
        }
    }

    private String parentName(IAST structure) {
        return structure.middle != null && structure.middle.type == EXTENDS
                ? structure.middle.id : null;
    }

    /**
     * Tries the exact name, then the part after the first "::"; for example "pkg::Shape" becomes
     * "Shape" when Shape is declared, and "pkg::Unknown" is returned unchanged.
     */
    private String resolveStructureName(String name) {
        if (structures.containsKey(name)) return name;
        int separator = name.indexOf("::");
        String suffix = separator < 0 ? name : name.substring(separator + 2);
        return structures.containsKey(suffix) ? suffix : name;
    }

    private String propertyName(String variableName) {
        return variableName.startsWith("$") ? variableName.substring(1) : variableName;
    }

    /**
     * Accepts only literals and collections of literals, and throws for any other node.
     */
    private ZPEType constantValue(IAST value) {
        IAST current = value;
        // Wrapping CONDITIONAL nodes are stepped through until the node underneath.
        while (current != null && current.type == CONDITIONAL && current.value instanceof IAST) {
            current = (IAST) current.value;
        }
        if (current == null || current.type == NULL) return null;
        switch (current.type) {
            case INTEGER:
            case DOUBLE:
                return new ZPENumber((Number) current.value);
            case STRING: return new ZPEString(String.valueOf(current.value));
            // The value is parsed from its string form, so any text other than "true", in any
            // letter case, gives false.
            case BOOLEAN:
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(current.value)));
            case UNDEFINED: return ZPE.UNDEFINED;
            case LIST:
            case MAP:
                // The items are constants too, so [1, 2] starts with both rather than empty.
                ZPEList items = new ZPEList();
                for (IAST item = current.value instanceof IAST ? (IAST) current.value : null; item != null;
                     item = item.next) items.add(constantValue(item));
                if (current.type == LIST) return items;
                // A map's items are read as alternating key and value, so items [a, 1, b, 2] give
                // two entries and an unpaired last item is dropped; a node with middle set becomes
                // an ordered map.
                ZPEMap map = current.middle == null ? new ZPEMap() : new ZPEOrderedMap();
                for (int index = 0; index + 1 < items.size(); index += 2) {
                    map.put(items.get(index), items.get(index + 1));
                }
                return map;
            default: throw new ZPERuntimeException(
                    "HYPR structure field requires runtime initialisation.");
        }
    }

    /**
     * Only names collected from declarations exist, so both reading and writing an unknown name
     * throw rather than creating it.
     */
    synchronized ZPEType getStaticProperty(String name) {
        if (!staticProperties.containsKey(name)) {
            throw new ZPERuntimeException("HYPR could not find static property `" + name + "`.");
        }
        return staticProperties.get(name);
    }

    synchronized ZPEType setStaticProperty(String name, ZPEType value) {
        if (!staticProperties.containsKey(name)) {
            throw new ZPERuntimeException("HYPR could not find static property `" + name + "`.");
        }
        staticProperties.put(name, value);
        return value;
    }

    /**
     * Reports whether the named function is part of this HYPR program graph.
     */
    boolean hasFunction(String functionName) {
        return functions.containsKey(resolveName(functionName));
    }

    /**
     * Creates a runtime object for one user-defined function.
     */
    ZPEType functionReference(String functionName) {
        if (!hasFunction(functionName)) {
            throw new ZPERuntimeException("Function `" + functionName + "` is not defined.");
        }
        // The reference holds the resolved name, so "Geometry::area" is stored as "area".
        return new HYPRFunctionReference(this, resolveName(functionName));
    }

    /**
     * Captured values are paired with the definition's capture names by position, and a count
     * mismatch throws. The definition's plan is compiled anew for each closure created.
     */
    ZPEType createClosure(int definitionId, ZPEType[] capturedValues) {
        HYPRLambdaRegistry.LambdaDefinition definition = HYPRLambdaRegistry.get(definitionId);
        if (definition == null) {
            throw new ZPERuntimeException("HYPR closure definition is unavailable.");
        }
        if (capturedValues.length != definition.captures.size()) {
            throw new ZPERuntimeException("HYPR closure capture count does not match its definition.");
        }
        Map<String, ZPEType> captures = new LinkedHashMap<>();
        Map<String, Map<String, ZPEType>> captureOwners = new LinkedHashMap<>();
        for (int index = 0; index < capturedValues.length; index++) {
            String captureName = definition.captures.get(index);
            captures.put(captureName, capturedValues[index]);
            captureOwners.put(captureName, HYPRExecutionSupport.captureOwner(captureName,
                    capturedValues[index]));
        }
        try {
            return new HYPRClosure(this, compiler.compile(definition.plan), captures, captureOwners);
        } catch (RuntimeException failure) {
            throw failure;
        }
    }

    /**
     * Retrieves or compiles the target for a named function.
     */
    private synchronized HYPR.HYPRCallTarget target(String functionName)
            throws HYPR.HYPRUnsupportedNodeException {
        String resolved = resolveName(functionName);
        IAST functionAST = functions.get(resolved);
        if (functionAST == null) {
            throw new HYPR.HYPRUnsupportedNodeException("HYPR could not find function `" + functionName + "`.");
        }
        return targetFor(resolved, functionAST);
    }

    /**
     * Order: cached target, then a restored plan (consumed), then fresh lowering. The method is
     * synchronized, so concurrent first calls compile once. The result is also installed on a call
     * site whose key matches, which only plain function names do.
     */
    private synchronized HYPR.HYPRCallTarget targetFor(String targetKey, IAST functionAST)
            throws HYPR.HYPRUnsupportedNodeException {
        HYPR.HYPRCallTarget cached = targets.get(targetKey);
        if (cached != null) return cached;
        HYPR.HYPRExecutionPlan plan = restoredPlans.remove(targetKey);
        if (plan == null) plan = HYPR.lower(functionAST);
        HYPR.HYPRCallTarget target = compiler.compile(plan);
        targets.put(targetKey, target);
        FunctionCallSite callSite = functionCallSites.get(targetKey);
        if (callSite != null) callSite.install(target, requiresCaptureScope(plan));
        return target;
    }

    /**
     * A plan needs a capture scope when it has captured local slots or contains any capture or
     * closure opcode.
     */
    private boolean requiresCaptureScope(HYPR.HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) return true;
        for (HYPR.HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case LOAD_CAPTURE:
                case STORE_CAPTURE:
                case IS_CAPTURE_SET:
                case UNSET_CAPTURE:
                case CREATE_CLOSURE:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Falls back to the text after the last "::", then after the last "~", for example
     * "Geometry::area" or "ns~area" becomes "area"; the result is not checked against functions.
     */
    private String resolveName(String functionName) {
        if (functions.containsKey(functionName)) return functionName;
        int scoped = functionName.lastIndexOf("::");
        if (scoped >= 0) return functionName.substring(scoped + 2);
        int namespaced = functionName.lastIndexOf('~');
        return namespaced < 0 ? functionName : functionName.substring(namespaced + 1);
    }

    private boolean isVariadic(IAST functionAST) {
        if (functionAST == null || !(functionAST.value instanceof IAST)) return false;
        for (IAST parameter = (IAST) functionAST.value; parameter != null; parameter = parameter.next) {
            if (parameter.type == VARIADIC) return true;
        }
        return false;
    }

    /**
     * More arguments than parameters throws. With an exact count, each value is copied in place in
     * the caller's array. With fewer, a new array is filled and missing defaults are computed left
     * to right, each seeing the earlier values.
     */
    private ZPEType[] prepareArguments(ZPERuntimeEnvironment environment, IAST functionAST,
                                       IAST[] parameters, ZPEType[] suppliedArguments)
            throws ExitHalt, BreakPointHalt, HYPR.HYPRUnsupportedNodeException {
        if (suppliedArguments.length > parameters.length) {
            throw new ZPERuntimeException("HYPR function `" + functionAST.id + "` expected at most "
                    + parameters.length + " arguments but received " + suppliedArguments.length + ".");
        }
        if (suppliedArguments.length == parameters.length) {
            for (int index = 0; index < suppliedArguments.length; index++) {
                suppliedArguments[index] = HYPRExecutionSupport.copyValue(suppliedArguments[index]);
            }
            return suppliedArguments;
        }
        ZPEType[] arguments = new ZPEType[parameters.length];
        for (int index = 0; index < suppliedArguments.length; index++) {
            arguments[index] = HYPRExecutionSupport.copyValue(suppliedArguments[index]);
        }
        List<IAST> parameterList = Arrays.asList(parameters);
        for (int index = suppliedArguments.length; index < parameters.length; index++) {
            IAST parameter = parameters[index];
            // A parameter counts as optional only when it is an ASSIGN node carrying a default
            // expression; any other gap is an error.
            if (parameter.type != ASSIGN || !(parameter.value instanceof IAST)) {
                throw new ZPERuntimeException("HYPR function `" + functionAST.id
                        + "` is missing argument `" + parameterName(parameter) + "`.");
            }
            // For parameters a and b with default a * 2 called with (3), b's default function
            // takes a as its only parameter, receives [3] and returns 6.
            arguments[index] = evaluateParameterDefault(environment, functionAST, parameterList,
                    index, arguments);
        }
        return arguments;
    }

    /**
     * Builds a synthetic function whose parameters are the earlier parameters as VARIABLE nodes
     * and whose body returns a copy of the default expression. It is compiled on every use and
     * invoked with exactly the first parameterIndex values.
     */
    private ZPEType evaluateParameterDefault(ZPERuntimeEnvironment environment, IAST functionAST,
                                             List<IAST> parameters, int parameterIndex, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt, HYPR.HYPRUnsupportedNodeException {
        IAST defaultFunction = new IAST();
        defaultFunction.type = FUNCTION;
        defaultFunction.id = "$hypr_parameter_default_" + functionAST.id + "_" + parameterIndex;
        IAST firstParameter = null;
        IAST currentParameter = null;
        for (int index = 0; index < parameterIndex; index++) {
            IAST copied = new IAST();
            copied.type = VARIABLE;
            copied.id = parameterName(parameters.get(index));
            if (firstParameter == null) firstParameter = copied;
            else currentParameter.next = copied;
            currentParameter = copied;
        }
        defaultFunction.value = firstParameter;
        IAST returnNode = new IAST();
        returnNode.type = RETURN;
        returnNode.left = IAST.copy((IAST) parameters.get(parameterIndex).value);
        defaultFunction.left = returnNode;
        HYPR.HYPRCallTarget defaultTarget = compiler.compile(HYPR.lower(defaultFunction));
        return defaultTarget.invoke(environment, Arrays.copyOf(arguments, parameterIndex));
    }

    private String parameterName(IAST parameter) {
        // A defaulted parameter keeps its name on its middle node.
        if (parameter.type == ASSIGN && parameter.middle != null) return parameter.middle.id;
        if (parameter.type == -13 && parameter.left != null) return parameter.left.id;
        return parameter.id;
    }

    private ZPEType[] packVariadic(ZPEType[] suppliedArguments) {
        ZPEList values = new ZPEList();
        Collections.addAll(values, suppliedArguments);
        return new ZPEType[]{values};
    }

    /**
     * The structure that declared a field, with that field's scope byte.
     */
    private static final class MemberVisibility {
        final String owner;
        final byte scope;

        MemberVisibility(String owner, byte scope) {
            this.owner = owner;
            this.scope = scope;
        }
    }

    /**
     * A member found through inheritance, paired with the structure that declares it.
     */
    private static final class ResolvedMember {
        final String owner;
        final IAST node;

        ResolvedMember(String owner, IAST node) {
            this.owner = owner;
            this.node = node;
        }
    }

    /**
     * Splits the parameter list once at construction, so that call needs no walk of the
     * declaration on each invocation.
     */
    static final class FunctionCallSite {
        final IAST function;
        final IAST[] parameters;
        final boolean variadic;
        /**
         * Volatile fields let call read an installed target without taking the program's lock.
         */
        volatile HYPR.HYPRCallTarget compiledTarget;
        volatile boolean requiresCaptureScope = true;

        FunctionCallSite(IAST function) {
            this.function = function;
            List<IAST> parameterList = new ArrayList<>();
            boolean hasEllipsis = false;
            if (function.value instanceof IAST) {
                for (IAST parameter = (IAST) function.value; parameter != null;
                     parameter = parameter.next) {
                    // A VARIADIC entry makes the function variadic and is not itself a parameter;
                    // type -5 entries are skipped too.
                    if (parameter.type == VARIADIC) hasEllipsis = true;
                    else if (parameter.type != -5) parameterList.add(parameter);
                }
            }
            parameters = parameterList.toArray(new IAST[0]);
            variadic = hasEllipsis;
        }

        /**
         * Without an installed target, this compiles through the owner's synchronized targetFor,
         * which installs the result back on this call site.
         */
        HYPR.HYPRCallTarget target(HYPRProgram owner) throws HYPR.HYPRUnsupportedNodeException {
            HYPR.HYPRCallTarget cached = compiledTarget;
            return cached != null ? cached : owner.targetFor(function.id, function);
        }

        /**
         * The flag is written before the target, so a caller that reads the new target also sees
         * the flag that belongs to its plan.
         */
        void install(HYPR.HYPRCallTarget target, boolean captureScope) {
            requiresCaptureScope = captureScope;
            compiledTarget = target;
        }

        /**
         * Resetting the flag to true makes calls open a capture scope until a target compiled from
         * a known plan is installed.
         */
        void clear() {
            compiledTarget = null;
            requiresCaptureScope = true;
        }
    }
}
