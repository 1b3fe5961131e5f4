package belnodor.partials;

import com.safedk.appwrapper.AppWrapperProcessor;
import com.safedk.appwrapper.SignatureReplacements;
import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.ExcludedClasses;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InternalBridgeClasses;
import com.safedk.appwrapper.dexInstrumentors.MethodCodeWrapper;
import belnodor.adclick.MethodRewriter;
import com.safedk.appwrapper.dexInstrumentors.PartialsFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.debug.DebugItem;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction11x;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.iface.value.ArrayEncodedValue;
import org.jf.dexlib2.iface.value.BooleanEncodedValue;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import belnodor.sdk.SdkPackages;
import belnodor.util.SignatureUtils;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;

public final class PartialsRegistry {

    private static PartialsRegistry instance;
    private Map<String, Map<String, MethodInfo>> methodsByKey = new HashMap<String, Map<String, MethodInfo>>();
    private Map<String, ExecutionInfo> executionsBySignature = new HashMap<String, ExecutionInfo>();
    private Map<Pattern, String> fieldPatterns = new HashMap<Pattern, String>();
    private Map<String, Method> dependentMethods = new HashMap<String, Method>();
    private Map<String, Method> partialConstructors = new HashMap<String, Method>();
    private Set<String> partialInitNames = new HashSet<String>();
    private Map<String, String> offspringSuperClasses = new HashMap<String, String>();
    private BridgeTable bridgeTable = new BridgeTable();
    private Set<ClassDef> partialClasses = new HashSet<ClassDef>();
    private Map<String, MethodWriter> methodWriters = new HashMap<String, MethodWriter>();

    /**
     * Created lazily; reset() discards every registered map, so the next call starts empty.
     */
    public static PartialsRegistry getInstance() {
        if (instance == null) {
            instance = new PartialsRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public final Set<String> getPartialInitNames() {
        return partialInitNames;
    }

    /**
     * Scans every class once. Enabled partials get a bridge-table entry and have their methods and
     * fields registered; all other classes are excluded. Extension classes are collected whether
     * or not they were enabled.
     */
    public final void registerPartials(DexFile dexFile) {
        long startTs = System.currentTimeMillis();
        for (ClassDef cls : dexFile.getClasses()) {
            // The filter is asked with the bridge name, which is the extension's partialName when
            // that annotation is present.
            if (isPartialOrExtension(cls) && PartialsFilter.getInstance().isEnabled(getBridgeName(cls))) {
                String sdkPackage = getSdkPackage(cls);

                boolean sdkEnabled = true;

                // A class tied to an SDK package is enabled only if that package is among the
                // enabled ones, compared case-insensitively. A class without that annotation is
                // always enabled.
                if (sdkPackage != null) {
                    sdkEnabled = false;
                    for (String enabledPkg : SdkRegistry.getInstance().getEnabledPackages()) {
                        if (sdkPackage.equalsIgnoreCase(enabledPkg)) {
                            sdkEnabled = true;
                            break;
                        }
                    }
                }

                if (sdkEnabled) {
                    // enable
                    bridgeTable.put(cls, new HashMap<String, Set<Method>>());
                    processBridgeMethods(cls);
                    processBridgeFields(cls);
                } else {
                    // skip processing
                    ExcludedClasses.exclude(cls);
                }
            } else {
                // skip processing
                ExcludedClasses.exclude(cls);
            }

            if (isPartialExtension(cls)) {
                partialClasses.add(cls);
            }
        }

        AppWrapperProcessor.getLogger().debug("buildPartialsMapping took " + (System.currentTimeMillis() - startTs) + " ms");

        // Must run after the loop, because it reads partialConstructors, which
        // processBridgeMethods fills.
        startTs = System.currentTimeMillis();
        findOffspringConstructors();
        AppWrapperProcessor.getLogger().debug("findPartialCtorOffsprings took " + (System.currentTimeMillis() - startTs) + " ms");
    }

    /**
     * Two-level lookup: first by the signature's getMethodKey, then by the full signature.
     */
    public final MethodInfo findMethod(String signature) {
        String methodKey = SignatureUtils.getMethodKey(signature);
        Map<String, MethodInfo> signatureMap = methodsByKey.get(methodKey);
        if (signatureMap == null) {
            return null;
        }

        return signatureMap.get(signature);
    }

    /**
     * Builds the same key form that putExecution stores, with no return type and parameter types
     * joined without separators.
     */
    public final ExecutionInfo findExecution(Method method) {
        String[] paramTypes = SignatureUtils.toTypeArray(method.getParameterTypes());
        StringBuilder signature = new StringBuilder();
        signature.append(method.getDefiningClass());
        signature.append("->");
        signature.append(method.getName());
        signature.append("(");
        for (String paramType : paramTypes) {
            signature.append(paramType);
        }
        signature.append(")");
        return executionsBySignature.get(signature.toString());
    }

    public final ExecutionInfo findExecutionBySignature(String signature) {
        return executionsBySignature.get(signature);
    }

    /**
     * The first registration of a signature wins and later ones are ignored. The per-class map is
     * stored only when an entry is added.
     */
    public final void putMethod(String signature, MethodInfo methodInfo) {
        String methodKey = SignatureUtils.getMethodKey(signature);
        Map<String, MethodInfo> signatureMap = methodsByKey.get(methodKey);
        if (signatureMap == null) {
            signatureMap = new HashMap<String, MethodInfo>();
        }

        if (!signatureMap.containsKey(signature)) {
            signatureMap.put(signature, methodInfo);
            methodsByKey.put(methodKey, signatureMap);
        }
    }

    /**
     * The key drops everything after the first ')', so the return type is ignored: "La/B;->m(I)V"
     * is stored as "La/B;->m(I)". Each key holds at most one before method and one after method,
     * and a second of either kind throws. A name already set wins over the new one, while the SDK list
     * always comes from the latest call.
     */
    private void putExecution(String signature, MethodInfo methodInfo, boolean isAfter) {
        String clearedSignature = signature.split("\\)")[0] + ")";

        if (executionsBySignature.containsKey(clearedSignature)) {
            boolean mergeName = false;
            ExecutionInfo existingExecution = executionsBySignature.get(clearedSignature);

            if (existingExecution.hasNameSet() || methodInfo.hasNameSet()) {
                mergeName = true;
            }

            ExecutionInfo newExecution;

            String mergedName = existingExecution.hasNameSet() ? existingExecution.getName() : methodInfo.getName();

            if (isAfter) {
                if (existingExecution.getAfterMethod() != null) {
                    throw new RuntimeException("Duplicate @Execution(after) annotation for the same method signature: " + clearedSignature);
                }

                if (mergeName) {
                    newExecution = new ExecutionInfo(existingExecution.getBeforeMethod(), methodInfo.getMethod(), mergedName, methodInfo.getSdks());
                } else {
                    newExecution = new ExecutionInfo(existingExecution.getBeforeMethod(), methodInfo.getMethod(), methodInfo.getSdks());
                }
            } else {
                if (existingExecution.getBeforeMethod() != null) {
                    throw new RuntimeException("Duplicate @Execution annotation for the same method signature: " + clearedSignature);
                }

                if (mergeName) {
                    newExecution = new ExecutionInfo(methodInfo.getMethod(), existingExecution.getAfterMethod(), mergedName, methodInfo.getSdks());
                } else {
                    newExecution = new ExecutionInfo(methodInfo.getMethod(), existingExecution.getAfterMethod(), methodInfo.getSdks());
                }
            }

            executionsBySignature.put(clearedSignature, newExecution);
        } else {
            if (isAfter) {
                if (methodInfo.hasNameSet()) {
                    executionsBySignature.put(clearedSignature, new ExecutionInfo(null, methodInfo.getMethod(), methodInfo.getName(), methodInfo.getSdks()));
                } else {
                    executionsBySignature.put(clearedSignature, new ExecutionInfo(null, methodInfo.getMethod(), methodInfo.getSdks()));
                }
            } else {
                if (methodInfo.hasNameSet()) {
                    executionsBySignature.put(clearedSignature, new ExecutionInfo(methodInfo.getMethod(), null, methodInfo.getName(), methodInfo.getSdks()));
                } else {
                    executionsBySignature.put(clearedSignature, new ExecutionInfo(methodInfo.getMethod(), null, methodInfo.getSdks()));
                }
            }
        }
    }

    /**
     * True for calls on a type with a partial constructor or on a known offspring. The one
     * exception is a constructor of an offspring calling a partial constructor type, which mirrors
     * the condition in isOffspringConstructorCall.
     */
    public final boolean isPartialCall(InstrumentationContext instr, String signature) {
        if (partialConstructors.containsKey(SignatureUtils.getClassType(signature))
                || offspringSuperClasses.containsKey(SignatureUtils.getClassType(signature))) {
            String classType = SignatureUtils.getClassType(signature);
            return !(offspringSuperClasses.containsKey(instr.classType)
                    && instr.method.getName().contains("<init>")
                    && partialConstructors.containsKey(classType));
        } else {
            return false;
        }
    }

    public final boolean isOffspringConstructorCall(InstrumentationContext instr, MethodReference method) {
        return offspringSuperClasses.containsKey(instr.classType)
                && instr.method.getName().contains("<init>")
                && partialConstructors.containsKey(method.getDefiningClass());
    }

    /**
     * Calls from SDK packages count, except when the called type's extracted bridge name is
     * "Thread" (case-insensitive), e.g. a ThreadBridge class.
     */
    public static boolean isSdkCall(String className, MethodReference calledMethod) {
        return SdkPackages.isSdkPackage(className) &&
                !"Thread".equalsIgnoreCase(extractBridgeName(calledMethod.getDefiningClass()));
    }

    /**
     * Drops annotations from the annotations package this class matches, keeping the rest for a
     * generated method.
     */
    public static Set<Annotation> filterAnnotations(Method method) {
        Set<Annotation> filteredAnnotations = new HashSet<Annotation>();

        for (Annotation annotation : method.getAnnotations()) {
            if (!annotation.getType().startsWith("Lcom/safedk/android/utils/annotations/")) {
                filteredAnnotations.add(annotation);
            }
        }

        return filteredAnnotations;
    }

    public static String extractBridgeName(Method method) {
        return extractBridgeName(method.getDefiningClass());
    }

    public static String getBridgeName(ClassDef partial) {
        String className = partial.getType();

        Annotation partialExtension = getPartialClassExtensionAnnotation(partial);
        if (partialExtension != null) {
            return getPartialName(partialExtension);
        }

        return extractBridgeName(className);
    }

    /**
     * Returns the registry's live key set when present, so changing it changes the registry;
     * otherwise a new empty set.
     */
    public final Set<String> getMethodNames(MethodReference method) {
        if (!methodsByKey.containsKey(SignatureUtils.getNameAndParams(method))) {
            return new HashSet<String>();
        }

        return methodsByKey.get(SignatureUtils.getNameAndParams(method)).keySet();
    }

    /**
     * Collects every execution key whose getMethodKey part equals the method's name-and-params
     * string.
     */
    public final Set<String> getSignaturesFor(Method executionMethod) {
        Set<String> signatures = new HashSet<String>();
        String executionSignature = SignatureUtils.getNameAndParams(executionMethod);

        for (String executionKey : executionsBySignature.keySet()) {
            String methodKey = SignatureUtils.getMethodKey(executionKey);
            if (methodKey.equals(executionSignature)) {
                signatures.add(executionKey);
            }
        }

        return signatures;
    }

    private static boolean isPartialClass(ClassDef cls) {
        if (cls == null) {
            return false;
        }

        String className = cls.getType();
        return className.startsWith("Lcom/safedk/android/internal/partials/")
                || className.startsWith("Lcom/safedk/android/internal/special/");
    }

    public static boolean isPartialOrExtension(ClassDef cls) {
        if (cls == null) {
            return false;
        }

        return isPartialClass(cls) || isPartialExtension(cls);
    }

    public static boolean isPartialExtension(ClassDef cls) {
        return hasAnnotation(cls.getAnnotations(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
    }

    public static boolean isSpecialClass(ClassDef cls) {
        return cls.getType().startsWith("Lcom/safedk/android/internal/special/");
    }

    public static boolean isSpecialClassName(String className) {
        return className.startsWith("Lcom/safedk/android/internal/special/");
    }

    public static boolean isAnnotationClass(ClassDef cls) {
        return cls.getType().startsWith("Lcom/safedk/android/utils/annotations/");
    }

    public static String getSdkPackage(ClassDef cls) {
        Annotation annotation = findAnnotation(cls.getAnnotations(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
        if (annotation == null) {
            return null;
        }

        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("packageName");
    }

    public static String getSdkPackageOfMethod(Method method) {
        Annotation annotation = findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
        if (annotation == null) {
            return null;
        }

        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("packageName");
    }

    public static String getAdNetworkClassName(ClassDef partial) {
        Annotation annotation = findAnnotation(partial.getAnnotations(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
        if (annotation == null) {
            return null;
        }

        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("className");
    }

    public static String getAdNetworkClassNameOfMethod(Method method) {
        Annotation annotation = findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
        if (annotation == null) {
            return null;
        }

        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("className");
    }

    public static Set<Method> filterNonBridged(Iterable<? extends Method> methods) {
        Set<Method> filtered = new HashSet<Method>();

        for (Method method : methods) {
            if (getBridgeAnnotation(method) == null) {
                filtered.add(method);
            }
        }

        return filtered;
    }

    /**
     * Registers the bridge method for the caller's SDK and returns the class holding it. Special
     * bridge methods are registered under an empty source key rather than the caller's SDK.
     */
    public final ClassDef resolveBridgeClass(InstrumentationContext instr, MethodReference calledMethod, MethodInfo methodInfo) {
        String sourceSdk = instr.sdkName;

        if (methodInfo.getMethod().getDefiningClass().startsWith("Lcom/safedk/android/internal/special/")) {
            // for special bridge methods, not taking sourceSdk into the lookup path
            sourceSdk = "";
        }

        ClassDef bridgeClass = bridgeTable.registerMethod(sourceSdk, methodInfo.getMethod());

        // A custom name changes the recorded SDK call only when the caller class is inner. A null
        // name falls back to the bridge class's name.
        if (methodInfo.hasNameSet()) {
            // override bridge class for this call site according to custom name set
            ClassInfo callerClass = ClassRegistry.getInstance().findClass(SignatureUtils.toInternalName(instr.method.getDefiningClass()));
            if (callerClass.isInner()) {
                String bridgeName = methodInfo.getName();
                if (bridgeName == null) {
                    bridgeName = getBridgeName(bridgeClass);
                }

                String calledClass = SignatureUtils.toInternalName(calledMethod.getDefiningClass());
                String calledDescriptor = SignatureUtils.getDescriptor(calledMethod);

                SdkRegistry.getInstance().addSdkCall(
                        instr.sdkName,
                        new SdkCall(calledClass, calledMethod.getName(), calledDescriptor, instr.sdkName, bridgeName)
                );
            }
        }

        return bridgeClass;
    }

    public final void registerMethod(InstrumentationContext instr, Method method) {
        bridgeTable.registerMethod(instr.sdkName, method);
    }

    /**
     * For SpecialsBridge only, each key's set is replaced by a new set that also holds the
     * dependent methods mapped to its entries. Entries without a mapping add nothing. Repeated
     * calls add the same methods again, and the set keeps one copy.
     */
    public final Map<String, Set<Method>> getBridgeMethods(ClassDef bridgeClass) {
        Map<String, Set<Method>> allBridges = bridgeTable.get(bridgeClass);
        if (bridgeClass.getType().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")
                && allBridges.size() > 0) {
            // populate actual methods to replace the dependent methods
            for (String key : allBridges.keySet()) {
                Set<Method> replacementMethods = new HashSet<Method>();
                for (Method dependentMethod : allBridges.get(key)) {
                    Method replacementMethod
                            = dependentMethods.get(SignatureUtils.getMethodDescriptor(dependentMethod));
                    if (replacementMethod != null) {
                        replacementMethods.add(replacementMethod);
                    }
                }
                Set<Method> allMethods = new HashSet<Method>(allBridges.get(key));
                allMethods.addAll(replacementMethods);
                allBridges.put(key, allMethods);
            }
        }

        return allBridges;
    }

    public final boolean hasPartial(String type) {
        return offspringSuperClasses.containsKey(type);
    }

    /**
     * Builds a static method that constructs the offspring type. It copies the code of the bridge
     * constructor that the offspring's constructor calls, then points its new-instance, its <init>
     * call and its return at the offspring. Returns null whenever any step cannot be matched.
     */
    public final MethodInfo findOffspringBridge(MethodReference invokeMethod) {
        if (offspringSuperClasses.get(invokeMethod.getDefiningClass()) == null) {
            // constructor not from special class extension
            return null;
        }

        if (!invokeMethod.getName().equals("<init>")) {
            // only constructor calls are processed
            return null;
        }

        ClassInfo cls = ClassRegistry.getInstance().findClass(SignatureUtils.toInternalName(invokeMethod.getDefiningClass()));
        if (cls == null) {
            // super class not in app
            return null;
        }

        MethodEntry constructor
                = cls.findMethodByDescriptor(SignatureUtils.getMethodDescriptor(invokeMethod));
        if (constructor == null
                || constructor.getMethod() == null) {
            // super constructor not in app
            return null;
        }
        Instruction constructorAnchorMethodCallInstruction
                = CodeEmitter.findConstructor(
                cls.getClassName(),
                cls.getSuperName(),
                constructor.getMethod().getImplementation()
        );
        if (constructorAnchorMethodCallInstruction == null) {
            // constructor super call not found
            return null;
        }

        if (!(constructorAnchorMethodCallInstruction instanceof ReferenceInstruction)) {
            // allow extension only if constructor directly calls the bridge constructor
            AppWrapperProcessor.getLogger().warn("invoke to super instruction of partial offspring "
                    + SignatureUtils.getMethodDescriptor(invokeMethod)
                    + " not reference instruction, aborting.");
            return null;
        }

        ReferenceInstruction constructorInvocation = (ReferenceInstruction) constructorAnchorMethodCallInstruction;
        MethodReference bridgeConstructor = (MethodReference) constructorInvocation.getReference();

        MethodInfo originalMethodInfo = findMethod(SignatureUtils.getMethodDescriptor(bridgeConstructor));
        if (originalMethodInfo == null) {
            // constructor does not directly call a bridge method
            AppWrapperProcessor.getLogger().warn("partial offspring class constructor does not directly call a partial bridge method :( ");
            return null;
        }

        List<ImmutableMethodParameter> params = new ArrayList<ImmutableMethodParameter>();
        int paramIndex = 0;
        for (CharSequence paramType : invokeMethod.getParameterTypes()) {
            params.add(new ImmutableMethodParameter(paramType.toString(), null, "p" + (paramIndex++)));
        }

        Method bridgeMethod = originalMethodInfo.getMethod();
        MethodImplementation codeItem = bridgeMethod.getImplementation();

        // account for virtual methods. consider only the parameters of the invokeMethod signature
        int localRegistersCount = Math.max(1, codeItem.getRegisterCount()
                - SignatureUtils.getMethodParameterRegisterCount(bridgeMethod));
        int invokeParamsCount = SignatureUtils.getParameterRegisterCount(invokeMethod);
        int registerCount = localRegistersCount + invokeParamsCount;

        MutableMethodImplementation mutableCode
                = new MutableMethodImplementation(codeItem);

        // The new instance lives in the last local register. Dalvik places a method's parameters
        // in the registers right after its locals, so a range of invokeParamsCount + 1 registers
        // starting at thisReg passes the instance and then every parameter unchanged.
        int thisReg = localRegistersCount - 1;

        int initInstructionIndex = -1;
        int skipDueToSpecialBridge = 0;

        int newInstanceRegister = -1;
        int instructionIndex = 0;
        // Single pass that rewrites in place. Once the constructor call has been replaced, every
        // later instruction up to a return-object is only counted, and is removed after the loop.
        for (Instruction instruction : mutableCode.getInstructions()) {
            if (initInstructionIndex >= 0 && instruction.getOpcode() != Opcode.RETURN_OBJECT) {
                skipDueToSpecialBridge++;
                instructionIndex++;
                continue;
            }

            if (instruction.getOpcode() == Opcode.NEW_INSTANCE) {
                Instruction21c newInstanceInstruction = (Instruction21c) instruction;

                // Only a new-instance of the bridge's return type is redirected, the same value
                // buildMethodSignature uses as a default return type. Its register is kept so the
                // matching return can be found.
                if (((TypeReference) newInstanceInstruction.getReference()).getType().equals(bridgeMethod.getReturnType())) {
                    newInstanceRegister = newInstanceInstruction.getRegisterA();
                    mutableCode.replaceInstruction(instructionIndex++, new BuilderInstruction21c(Opcode.NEW_INSTANCE, thisReg,
                            new ImmutableTypeReference(invokeMethod.getDefiningClass())));
                    continue;
                }
            }

            if (instruction.getOpcode() == Opcode.INVOKE_DIRECT) {
                Instruction35c invokeInstruction = (Instruction35c) instruction;

                // The bridge's own constructor call on that type becomes a range call to the
                // offspring's <init> with the offspring's parameters. Removal later starts at the
                // index after it.
                if (((MethodReference) invokeInstruction.getReference()).getName().equals("<init>")
                        && ((MethodReference) invokeInstruction.getReference()).getDefiningClass().equals(bridgeMethod.getReturnType())) {
                    mutableCode.replaceInstruction(instructionIndex++, new BuilderInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, thisReg,
                            invokeParamsCount + 1, new ImmutableMethodReference(invokeMethod.getDefiningClass(), "<init>", params, "V")));

                    initInstructionIndex = instructionIndex;
                    continue;
                }
            }

            // Same rewrite for the range form of the constructor call.
            if (instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
                Instruction3rc rangeInvokeInstruction = (Instruction3rc) instruction;

                if (((MethodReference) rangeInvokeInstruction.getReference()).getName().equals("<init>")
                        && ((MethodReference) rangeInvokeInstruction.getReference()).getDefiningClass().equals(bridgeMethod.getReturnType())) {
                    mutableCode.replaceInstruction(instructionIndex++, new BuilderInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, thisReg,
                            invokeParamsCount + 1, new ImmutableMethodReference(invokeMethod.getDefiningClass(), "<init>", params, "V")));

                    initInstructionIndex = instructionIndex;
                    continue;
                }
            }

            if (instruction.getOpcode() == Opcode.RETURN_OBJECT) {
                Instruction11x returnInstruction = (Instruction11x) instruction;
                // Only the return of the register that held the original new instance is
                // redirected. It is replaced at the same index because instructionIndex is not
                // advanced, and the loop ends here.
                if (returnInstruction.getRegisterA() == newInstanceRegister) {
                    mutableCode.replaceInstruction(instructionIndex, new BuilderInstruction11x(Opcode.RETURN_OBJECT, thisReg));
                    break;
                }
            }

            instructionIndex++;
        }

        // When no constructor call was rewritten, the original debug items are used unchanged.
        Iterable<? extends DebugItem> debugItems = mutableCode.getDebugItems();

        // Removing at the same index repeatedly deletes the skipped run, since each removal shifts
        // the next instruction into that slot. E.g. 3 skipped instructions starting at index 4
        // means three removals at 4.
        if (initInstructionIndex >= 0) {
            for (int i = 0; i < skipDueToSpecialBridge; i++) {
                mutableCode.removeInstruction(initInstructionIndex);
            }

            // after removing "skipDueToSpecialBridge" instructions from the code,
            // we now need to fix try-catch-finally offsets
            List<DebugItem> fixedDebugItems = new ArrayList<DebugItem>();
            DebugItem previousDebugItem = null;
            // Only neighbouring entries that are equal in both compared values are dropped; equal
            // entries that are not adjacent are kept.
            for (DebugItem currentDebugItem : mutableCode.getDebugItems()) {
                // filter duplicates (bypassing)
                if (previousDebugItem != null) {
                    if (previousDebugItem.getDebugItemType() == currentDebugItem.getDebugItemType()
                            && previousDebugItem.getCodeAddress() == currentDebugItem.getCodeAddress()) {
                        // duplicate
                        continue;
                    }
                }

                fixedDebugItems.add(currentDebugItem);
                previousDebugItem = currentDebugItem;
            }
            debugItems = Arrays.asList(fixedDebugItems.toArray(new DebugItem[0]));
        }

        // The method goes on the bridge class only if both the offspring class and its constructor
        // are public. Otherwise it is placed in an internal bridge class and its code is wrapped.
        boolean isPublicMethod = cls.isPublic();
        if (isPublicMethod) {
            if (!AccessFlags.PUBLIC.isSet(constructor.getMethod().getAccessFlags())) {
                isPublicMethod = false;
            }
        }

        String sdkName = SdkRegistry.getInstance().getSdkName(SignatureUtils.toInternalName(invokeMethod.getDefiningClass()));

        String methodClass = bridgeMethod.getDefiningClass();
        if (!isPublicMethod) {
            methodClass = InternalBridgeClasses.getBridgeClassName(invokeMethod.getDefiningClass(), sdkName);
        }

        String offspringClass = SignatureUtils.toInternalName(invokeMethod.getDefiningClass());
        String bridgeMethodName = bridgeMethod.getName();
        // E.g. internal name a/b/Foo and bridge method create give a_b_Foo_create, which keeps
        // offsprings of one bridge apart by class name.
        String offspringMethodNamePrefix = offspringClass.replace('/', '_');
        String newMethodName = offspringMethodNamePrefix + "_" + bridgeMethodName;

        // The first argument is the register count: locals plus the offspring's parameter
        // registers.
        ImmutableMethodImplementation newMethodCode
                = new ImmutableMethodImplementation(
                registerCount,
                mutableCode.getInstructions(),
                mutableCode.getTryBlocks(),
                debugItems);

        MethodImplementation newCodeItem = newMethodCode;
        if (!isPublicMethod) {
            String bridgeCallSignature = SignatureUtils.buildSignature(methodClass, newMethodName,
                    SignatureUtils.toTypeArray(params), invokeMethod.getDefiningClass());
            newCodeItem
                    = MethodCodeWrapper.wrap(
                    newMethodCode,
                    bridgeMethod, false,
                    sdkName, extractBridgeName(bridgeMethod),
                    bridgeCallSignature
            );
        }

        ImmutableMethod newBridgeMethod
                = new ImmutableMethod(
                methodClass,
                newMethodName,
                params,
                invokeMethod.getDefiningClass(),
                AccessFlags.STATIC.getValue() | AccessFlags.PUBLIC.getValue(),
                filterAnnotations(bridgeMethod),
                newCodeItem);

        // Public ones are registered in the bridge table under the offspring's SDK name.
        if (isPublicMethod) {
            bridgeTable.registerMethod(sdkName, newBridgeMethod);
        } else {
            InternalBridgeClasses.getInstance().addMethod(methodClass, newBridgeMethod);
        }

        // The original name and params are carried over to the offspring's info.
        if (originalMethodInfo.hasNameSet()) {
            // custom class name defined, appending same values to partial offspring info
            return new MethodInfo(
                    newBridgeMethod,
                    originalMethodInfo.getName(),
                    originalMethodInfo.getSdks());
        } else {
            return new MethodInfo(newBridgeMethod, originalMethodInfo.getSdks());
        }
    }

    public static boolean isLocationAvailable() {
        return PartialsFilter.getInstance().isEnabled("Location");
    }

    public final Set<ClassDef> getPartialClasses() {
        return partialClasses;
    }

    /**
     * find() matches anywhere in the field signature. Only the first matching pattern counts, and
     * HashMap iteration order decides which one that is.
     */
    public final void registerPattern(InstrumentationContext instr, FieldReference field) {
        String fieldFullName = SignatureUtils.getFieldSignature(field);

        for (Pattern pattern : fieldPatterns.keySet()) {
            if (pattern.matcher(fieldFullName).find()) {
                String bridgeName = fieldPatterns.get(pattern);
                SdkRegistry.getInstance().addSdkCall(instr.sdkName, new SdkCall(SignatureUtils.toInternalName(field.getDefiningClass()),
                        field.getName(), "", instr.sdkName, bridgeName));
                break;
            }
        }
    }

    public final MethodWriter getMethodWriter(String type) {
        return methodWriters.get(type);
    }

    public static boolean isStaticAnalysisField(Field field) {
        return hasAnnotation(field.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
    }

    public static boolean isSpecialBridgeMethod(Method method) {
        return hasAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/SpecialBridgeMethod;");
    }

    public static MethodWriter readMethodWriter(Method method) {
        Annotation annotation = findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKMethodWriter;");
        if (annotation != null) {
            Map<String, Object> valueMap = toValueMap(annotation);
            MethodWriter writer = new MethodWriter();
            writer.methodName = (String) valueMap.get("methodName");
            writer.returnType = (String) valueMap.get("returnType");
            writer.callMethod = (String) valueMap.get("callMethod");
            writer.className = (String) valueMap.get("className");
            return writer;
        }

        return null;
    }

    private static boolean hasAddThisParameter(Method method) {
        return hasAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/AddThisInstanceAsParameter;");
    }

    /**
     * Registers each bridge-annotated method as either an execution hook or a call bridge. Only
     * SpecialsBridge also collects dependency annotations from unannotated methods and links them
     * to their anchors after the loop.
     */
    private void processBridgeMethods(ClassDef cls) {
        Map<String, Method> dependentSignaturesMapping = null;
        Map<String, Method> anchorMethodsMapping = null;
        if (cls.getType().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")) {
            dependentSignaturesMapping = new HashMap<String, Method>();
            anchorMethodsMapping = new HashMap<String, Method>();
        }

        Map<String, SignatureReplacement> replacedMethods = new HashMap<String, SignatureReplacement>();

        for (Method method : cls.getMethods()) {
            Annotation annotation = getBridgeAnnotation(method);
            if (annotation != null) {
                Map<String, Object> valueMap = toValueMap(annotation);

                if (!hasClassAndMethod(valueMap)) {
                    AppWrapperProcessor.getLogger()
                            .debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at "
                                    + SignatureUtils.toJavaName(cls.getType())
                                    + "." + method.getName() + "; skipping method");
                    continue;
                }

                MethodWriter methodWriter = readMethodWriter(method);
                if (methodWriter != null) {
                    // Writers are keyed by className, so a later writer for the same class
                    // replaces the earlier one.
                    methodWriters.put(methodWriter.className, methodWriter);
                }

                // isAfterExecution expects the Execution annotation to be present, so it is called
                // only after that check.
                boolean isExecuted = hasExecutionAnnotation(method);
                boolean executeAfter = false;
                if (isExecuted) {
                    executeAfter = isAfterExecution(method);
                }

                boolean hasStaticAnalysis = false;
                Annotation staticAnalysisAnnotation = getStaticAnalysisAnnotation(method);
                if (staticAnalysisAnnotation != null) {
                    hasStaticAnalysis = true;
                }

                String category = null;
                if (hasStaticAnalysis) {
                    category = getCategory(staticAnalysisAnnotation);
                }

                boolean hasAddThisParameter = hasAddThisParameter(method);
                String signature = buildMethodSignature(valueMap, method);

                // replacedMethods is keyed by the rewritten method's full signature, the same key
                // the dependency pass below builds for anchors.
                String originalSignature = signature;

                // applying signature replacement
                String newSignature = SignatureReplacements.getInstance().getReplacement(originalSignature);
                if (newSignature != null) {
                    method = MethodRewriter.replaceSignature(originalSignature, newSignature, method);
                    signature = newSignature;
                    replacedMethods.put(SignatureUtils.getMethodDescriptor(method),
                            new SignatureReplacement(originalSignature, newSignature));
                }

                Object sdksObj = valueMap.get("sdks");
                List<String> sdks = null;
                if (sdksObj != null) {
                    sdks = Arrays.asList((String[]) sdksObj);
                }

                // Execution hooks go only to the execution map; they never become partial
                // constructors or dependency anchors.
                if (isExecuted) {
                    if (hasStaticAnalysis) {
                        putExecution(signature, new MethodInfo(method, category, sdks, hasAddThisParameter), executeAfter);
                    } else {
                        putExecution(signature, new MethodInfo(method, sdks, hasAddThisParameter), executeAfter);
                    }
                } else {
                    if (hasStaticAnalysis) {
                        putMethod(signature, new MethodInfo(method, category, sdks, hasAddThisParameter));
                    } else {
                        putMethod(signature, new MethodInfo(method, sdks, hasAddThisParameter));
                    }

                    if (anchorMethodsMapping != null) {
                        anchorMethodsMapping.put(SignatureUtils.getNameAndParams(method), method);
                    }

                    // Any signature containing <init> marks its target class as having a partial
                    // constructor. A later constructor bridge for the same class replaces the
                    // earlier one.
                    if (signature.contains("<init>")) {
                        String className = SignatureUtils.toTypeDescriptor((String) valueMap.get("className"));
                        partialConstructors.put(className, method);
                        partialInitNames.add(SignatureUtils.getInitKey(signature));
                    }
                }
            }// SafeDKBridge annotation
            else {
                // allowing specials bridge to have annotation that defines
                // dependency on existing bridges
                if (dependentSignaturesMapping != null) {
                    // dependency annotation is allowed
                    Annotation singleAnn = getSpecialsDependentAnnotation(method);
                    Annotation multipleAnn = getSpecialsDependentsAnnotation(method);

                    // When both dependency annotations are present, only the single one is read.
                    if (singleAnn != null) {
                        String dependentSignature = buildBridgeKey(singleAnn);
                        dependentSignaturesMapping.put(dependentSignature, method);
                    } else if (multipleAnn != null) {
                        Map<String, Object> multiValueMap = toValueMap(multipleAnn);
                        String[] signatures = (String[]) multiValueMap.get("value");
                        for (String signature : signatures) {
                            String dependentSignature = normalizeSignature(signature);
                            dependentSignaturesMapping.put(dependentSignature, method);
                        }
                    }
                }// specials anns allowed
            }
        }

        // Pairs each dependency key with the anchor bridge method of the same name and params. If
        // the anchor was rewritten, the dependent method is rewritten the same way. The catch
        // skips keys whose anchor lookup fails.
        if (dependentSignaturesMapping != null) {
            for (String dependentSignature : dependentSignaturesMapping.keySet()) {
                try {
                    // an anchor method in a specials bridge class
                    String anchorMethodSignature
                            = SignatureUtils.getMethodDescriptor(anchorMethodsMapping.get(dependentSignature));
                    // a dependent bridge method on the specials bridge class
                    Method dependentBridgeMethod = dependentSignaturesMapping.get(dependentSignature);

                    if (replacedMethods.containsKey(anchorMethodSignature)) {
                        SignatureReplacement replacement
                                = replacedMethods.get(anchorMethodSignature);
                        dependentBridgeMethod = MethodRewriter.replaceSignature(replacement.originalSignature,
                                replacement.newSignature, dependentBridgeMethod);
                    }

                    dependentMethods.put(
                            anchorMethodSignature,
                            dependentBridgeMethod);
                } catch (Exception e) {
                    // anchor method missing in special class
                }
            }
        }
    }

    /**
     * Each bridge field becomes a regex mapped to its category, or to the bridge name when no
     * category is set. Fields without StaticAnalysis are logged and skipped.
     */
    private void processBridgeFields(ClassDef cls) {
        for (Field field : cls.getFields()) {
            Annotation annotation = getBridgeFieldAnnotation(field);

            if (annotation != null) {
                Map<String, Object> valueMap = toValueMap(annotation);
                if (!hasClassAndMethod(valueMap)) {
                    AppWrapperProcessor.getLogger()
                            .debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at "
                                    + SignatureUtils.toJavaName(cls.getType())
                                    + "." + field.getName() + "; skipping field");
                    continue;
                }

                String pattern = buildFieldPattern(valueMap, field);

                Annotation staticAnalysisAnn = getStaticFieldAnnotation(field);
                if (staticAnalysisAnn == null) {
                    // fields must have this annotation
                    AppWrapperProcessor.getLogger()
                            .warn("illegal field "
                                    + SignatureUtils.toJavaName(cls.getType())
                                    + "."
                                    + field.getName()
                                    + " ; cannot have Lcom/safedk/android/utils/annotations/SafeDKBridge; " +
                                    "annotation without Lcom/safedk/android/utils/annotations/StaticAnalysis; annotation on fields");
                } else {
                    String category = getCategory(staticAnalysisAnn);
                    fieldPatterns.put(Pattern.compile(pattern), (category != null ? category : getBridgeName(cls)));
                }
            }
        }
    }

    private static Annotation getBridgeAnnotation(Method method) {
        return findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
    }

    private static Annotation getBridgeFieldAnnotation(Field field) {
        return findAnnotation(field.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
    }

    private static Annotation getSpecialsDependentAnnotation(Method method) {
        return findAnnotation(
                method.getAnnotations(),
                "Lcom/safedk/android/utils/annotations/SpecialsDependent;"
        );
    }

    private static Annotation getSpecialsDependentsAnnotation(Method method) {
        return findAnnotation(
                method.getAnnotations(),
                "Lcom/safedk/android/utils/annotations/SpecialsDependents;"
        );
    }

    private static Annotation getStaticAnalysisAnnotation(Method method) {
        return findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
    }

    private static Annotation getStaticFieldAnnotation(Field field) {
        return findAnnotation(field.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
    }

    private static Annotation getPartialClassExtensionAnnotation(ClassDef cls) {
        return findAnnotation(cls.getAnnotations(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
    }

    private static Annotation findAnnotation(Set<? extends Annotation> annotations, String type) {
        for (Annotation annotation : annotations) {
            if (annotation.getType().equals(type)) {
                return annotation;
            }
        }

        return null;
    }

    /**
     * A missing "after" value means a before hook.
     */
    private static boolean isAfterExecution(Method method) {
        Annotation annotation = findAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/Execution;");
        Map<String, Object> valueMap = toValueMap(annotation);
        if (!valueMap.containsKey("after")) {
            return false;
        }

        return (Boolean) valueMap.get("after");
    }

    private static boolean hasExecutionAnnotation(Method method) {
        return hasAnnotation(method.getAnnotations(), "Lcom/safedk/android/utils/annotations/Execution;");
    }

    private static boolean hasAnnotation(Set<? extends Annotation> annotations, String type) {
        return findAnnotation(annotations, type) != null;
    }

    /**
     * Only string, string-array and boolean values are kept; any other element maps to null.
     * String arrays drop their non-string elements.
     */
    private static Map<String, Object> toValueMap(Annotation annotation) {
        Map<String, Object> valueMap = new HashMap<String, Object>();

        for (AnnotationElement element : annotation.getElements()) {
            valueMap.put(element.getName(), toValue(element.getValue()));
        }

        return valueMap;
    }

    private static Object toValue(EncodedValue value) {
        if (value instanceof StringEncodedValue) {
            return getStringValue(value);
        }

        if (value instanceof ArrayEncodedValue) {
            return getStringArrayValue(value);
        }

        if (value instanceof BooleanEncodedValue) {
            return getBooleanValue(value);
        }

        return null;
    }

    private static String getStringValue(EncodedValue value) {
        return ((StringEncodedValue) value).getValue();
    }

    private static boolean getBooleanValue(EncodedValue value) {
        return ((BooleanEncodedValue) value).getValue();
    }

    private static String[] getStringArrayValue(EncodedValue value) {
        List<String> stringList = new LinkedList<String>();
        List<? extends EncodedValue> encodedList = ((ArrayEncodedValue) value).getValue();
        for (EncodedValue item : encodedList) {
            if (item instanceof StringEncodedValue) {
                stringList.add(getStringValue(item));
            }
        }

        return stringList.toArray(new String[]{});
    }

    private static String getCategory(Annotation annotation) {
        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("category");
    }

    private static String getPartialName(Annotation annotation) {
        Map<String, Object> valueMap = toValueMap(annotation);
        return (String) valueMap.get("partialName");
    }

    /**
     * Same key form as normalizeSignature, built from methodName and paramTypes; paramTypes must
     * be present.
     */
    private static String buildBridgeKey(Annotation annotation) {
        Map<String, Object> valueMap = toValueMap(annotation);
        String methodName = (String) valueMap.get("methodName");
        String[] paramTypes = (String[]) valueMap.get("paramTypes");

        String signature = methodName + "(";

        for (String paramType : paramTypes) {
            signature += MethodRewriter.normalizeType(SignatureUtils.toTypeDescriptor(paramType));
        }

        signature += ")";

        return signature;
    }

    /**
     * Expects "name(type, type)" ending in ')'. The ')' is cut off, and the types are split on
     * commas and trimmed. E.g. "m(int, long)" becomes "m(" plus the two normalized descriptors
     * plus ")".
     */
    private static String normalizeSignature(String signature) {
        String[] parts = signature.split("\\(");
        String methodName = parts[0];
        parts[1] = parts[1].substring(0, parts[1].length() - 1);
        String[] paramTypes = parts[1].split("\\,");

        String newSignature = methodName + "(";

        for (String paramType : paramTypes) {
            newSignature += MethodRewriter.normalizeType(SignatureUtils.toTypeDescriptor(paramType.trim()));
        }

        newSignature += ")";

        return newSignature;
    }

    private static boolean hasClassAndMethod(Map<String, Object> valueMap) {
        return valueMap.containsKey("className")
                && valueMap.containsKey("methodName");
    }

    /**
     * Returns the text between the last '/' and the last "Bridge". "Lx/y/LocationBridge;" gives
     * "Location" and "Lx/y/Bridge;" gives an empty string. A name with no "Bridge" after its last
     * '/' gives null.
     */
    public static String extractBridgeName(String className) {
        int lastSlashIndex = className.lastIndexOf('/');
        int bridgePos = className.lastIndexOf("Bridge");
        if (lastSlashIndex >= 0 && bridgePos >= 0 && lastSlashIndex < bridgePos) {
            return className.substring(lastSlashIndex + 1, bridgePos);
        }

        return null;
    }

    /**
     * Only classes with a non-empty SDK name start a walk, but superclasses passed on the way are
     * mapped too.
     */
    private void findOffspringConstructors() {
        for (String partialOffspring : ClassRegistry.getInstance().classes.keySet()) {
            if (!SdkRegistry.getInstance().getSdkName(partialOffspring).isEmpty()) {
                resolveOffspringSuper(partialOffspring);
            }
        }
    }

    /**
     * Walks up the superclass chain until a super has a partial constructor, and maps every class
     * on a successful path to its direct super. E.g. C extends B extends A, with A a partial
     * constructor type: B maps to A and C maps to B. Returns the partial type, or null when the
     * chain leaves the app.
     */
    private String resolveOffspringSuper(String partialOffspring) {
        ClassInfo cls = ClassRegistry.getInstance().findClass(partialOffspring);
        if (cls == null
                || cls.getSuperName() == null) {
            // super class not in app
            return null;
        }

        String superType = SignatureUtils.toTypeDescriptor(cls.getSuperName());

        if (partialConstructors.containsKey(superType)) {
            offspringSuperClasses.put(SignatureUtils.toTypeDescriptor(cls.getClassName()), superType);
            return superType;
        } else {
            String partialType = resolveOffspringSuper(cls.getSuperName());

            if (partialType != null) {
                offspringSuperClasses.put(SignatureUtils.toTypeDescriptor(cls.getClassName()), superType);
            }

            return partialType;
        }
    }

    /**
     * Each '*' in the class or name becomes '.*', and '$' in the class is escaped; all other
     * characters keep their regex meaning. The result is class + "->" + name + ":" + field type.
     */
    private static String buildFieldPattern(Map<String, Object> valueMap, Field field) {
        String className = (String) valueMap.get("className");
        String methodName = (String) valueMap.get("methodName");

        String classPattern = SignatureUtils.toTypeDescriptor(className);
        classPattern = classPattern.replace("*", ".*").replace("$", "\\$");
        methodName = methodName.replace("*", ".*");

        return classPattern + "->" + methodName + ":" + field.getType();
    }

    /**
     * A missing returnType uses the method's own, "*" means Object, and <init> is always void.
     */
    private static String buildMethodSignature(Map<String, Object> valueMap, Method method) {
        String className = (String) valueMap.get("className");
        className = SignatureUtils.toTypeDescriptor(className);
        String methodName = (String) valueMap.get("methodName");
        String returnType = (String) valueMap.get("returnType");

        if (returnType == null) {
            returnType = method.getReturnType();
        } else if (returnType.equals("*")) {
            // any
            returnType = "Ljava/lang/Object;";
        } else {
            returnType = SignatureUtils.toTypeDescriptor(returnType);
        }

        if (methodName.equals("<init>")) {
            // for consistency return type of <init> is void
            returnType = SignatureUtils.toTypeDescriptor("void");
        }

        String[] allParams = (String[]) valueMap.get("paramTypes");
        String[] paramClassNames = null;

        // Without paramTypes the bridge's own parameters are used, minus the first one when it is
        // the target class. E.g. (La/B;I) with target La/B; gives (I).
        if (allParams == null) {
            // params not set, assuming all instance method params
            paramClassNames = method.getParameterTypes().toArray(new String[0]);
            if (paramClassNames.length > 0 && paramClassNames[0].equals(className)) {
                if (paramClassNames.length == 1) {
                    paramClassNames = new String[0];
                } else {
                    paramClassNames = Arrays.copyOfRange(paramClassNames, 1, paramClassNames.length);
                }
            }
        } else {
            // Converted in place, in the array taken from the annotation's value map.
            for (int i = 0; i < allParams.length; i++) {
                allParams[i] = SignatureUtils.toTypeDescriptor(allParams[i]);
            }
            paramClassNames = allParams;
        }

        return SignatureUtils.buildSignature(className, methodName, paramClassNames, returnType);
    }
}
