package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.AppWrapperProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.util.ExceptionWithContext;

import belnodor.adclick.MethodRewriter;
import belnodor.analysis.AppAnalysis;
import belnodor.analysis.SdkExtractor;
import belnodor.hook.MethodHook;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.partials.ClassRegistry;
import belnodor.partials.LifecycleMethods;
import belnodor.partials.PartialsRegistry;
import belnodor.partials.SdkRegistry;
import belnodor.partials.StackEntry;
import belnodor.util.SignatureUtils;

/**
 * Instruments the app's dex files. The last class file is the partials dex: its bridges are
 * registered before anything is woven, and the bridge classes that calls were pointed at are
 * written out with the generated classes. Every other class file is written to the output
 * directory under the output names, with hooks and call-site proxies in the instrumented classes.
 */
public class DexInstrumenter {

    private static final Opcodes OPCODES = Opcodes.forApi(19);

    private final Pattern excludePattern;
    private final boolean debug;
    private final boolean logErrors;
    private final boolean instrumentAll;

    /**
     * systemInputs and instrumentSources do not change what is instrumented.
     */
    public DexInstrumenter(boolean systemInputs, String excludePattern, boolean debug, boolean logErrors,
                           boolean instrumentAll, boolean instrumentSources) {
        this.excludePattern = excludePattern == null ? null : Pattern.compile(excludePattern);
        this.debug = debug;
        this.logErrors = logErrors;
        this.instrumentAll = instrumentAll;
    }

    /**
     * Every class of every file is registered with ClassRegistry before the partials are read
     * and before any class is instrumented, so that hierarchy questions see the whole app.
     */
    public void instrument(List<String> classFiles) {
        InstrumentationLog log = InstrumentationLog.getInstance();
        log.setEnabled(debug);
        try {
            log.openFiles();
        } catch (FileNotFoundException e) {
            AppWrapperProcessor.logException(e);
            log.setEnabled(false);
        }

        Map<String, DexFile> dexFiles = new LinkedHashMap<>();
        for (String classFile : classFiles) {
            DexFile dex = load(classFile);
            if (dex != null) {
                dexFiles.put(classFile, dex);
                for (ClassDef classDef : dex.getClasses()) {
                    if (ClassRegistry.getInstance().findClass(SignatureUtils.toInternalName(classDef.getType())) == null) {
                        SdkExtractor.registerClass(classDef);
                    }
                }
            }
        }
        String partialsFile = classFiles.get(classFiles.size() - 1);
        DexFile partials = dexFiles.remove(partialsFile);
        if (partials != null) {
            PartialsRegistry.getInstance().registerPartials(partials);
        }

        for (Map.Entry<String, DexFile> entry : dexFiles.entrySet()) {
            List<ClassDef> classes = new ArrayList<>();
            for (ClassDef classDef : entry.getValue().getClasses()) {
                classes.add(instrumentClass(classDef));
            }
            write(entry.getKey(), classes);
        }
        if (partials != null) {
            write(partialsFile, generatedClasses(partials));
        }
        log.closeFiles();
    }

    /**
     * A jar gives the classes of all its dex entries, as SDK detection reads them.
     */
    private static DexFile load(String classFile) {
        try {
            if (classFile.endsWith(".dex")) {
                return DexFileFactory.loadDexFile(classFile, OPCODES);
            }
            try (JarFile jar = new JarFile(classFile)) {
                return new ImmutableDexFile(OPCODES, SdkExtractor.readClasses(jar));
            }
        } catch (IOException | ExceptionWithContext e) {
            AppWrapperProcessor.logException(e);
            return null;
        }
    }

    /**
     * Writes prefix + input file name + suffix in the output directory; names that were not set
     * are empty.
     */
    private static void write(String classFile, List<ClassDef> classes) {
        AppAnalysis app = AppAnalysis.getInstance();
        String name = Objects.toString(app.getOutputPrefix(), "") + new File(classFile).getName() + Objects.toString(app.getOutputSuffix(), "");
        File output = new File(AppWrapper.getOutputDirectory(), name);
        try {
            DexFileFactory.writeDexFile(output.getPath(), new ImmutableDexFile(OPCODES, classes));
        } catch (IOException e) {
            AppWrapperProcessor.logException(e);
        }
    }

    /**
     * Records the class, and returns it unchanged unless it is instrumented and a hook or a
     * rewriter changed one of its methods. A class that fails is kept as it was.
     */
    private ClassDef instrumentClass(ClassDef classDef) {
        String className = SignatureUtils.toInternalName(classDef.getType());
        String dottedName = SignatureUtils.toJavaName(classDef.getType());
        String sdkName = SdkRegistry.getInstance().getSdkName(className);
        ClassRegistry registry = ClassRegistry.getInstance();
        InstrumentationLog.getInstance().recordClass(classDef.getType(), classDef.getSuperclass(), sdkName,
                registry.isActivity(className), false, registry.isService(className), registry.isBroadcastReceiver(className),
                registry.isView(className), registry.isWebView(className), registry.isWebViewClient(className), sdkName.isEmpty(),
                registry.isContentProvider(className), registry.isFragment(className), registry.isActivityLifecycleCallbacks(className),
                false, registry.isOnClickListener(className), registry.isOnTouchListener(className), false);
        if (ExclusionList.getInstance().contains(dottedName) || PartialsRegistry.isPartialOrExtension(classDef)
                || ExcludedClasses.isExcluded(classDef.getType())
                || (excludePattern != null && excludePattern.matcher(dottedName).matches())
                || (!instrumentAll && sdkName.isEmpty())) {
            return classDef;
        }
        try {
            LifecycleMethods lifecycle = LifecycleMethods.getInstance();
            lifecycle.setTarget(classDef.getType());
            lifecycle.resolveLifecycle();
            Map<String, Method> added = new LinkedHashMap<>();
            List<Method> methods = new ArrayList<>();
            boolean changed = false;
            for (Method method : classDef.getMethods()) {
                if (method.getImplementation() == null) {
                    methods.add(method);
                    continue;
                }
                InstrumentationContext context = new InstrumentationContext();
                context.classDef = classDef;
                context.method = method;
                context.sdkName = sdkName;
                context.classType = classDef.getType();
                context.target = lifecycle.getTarget();
                context.identifier = dottedName;
                context.isActivity = registry.isActivity(className);
                context.isService = registry.isService(className);
                context.isReceiver = registry.isBroadcastReceiver(className);
                context.isContentProvider = registry.isContentProvider(className);
                context.isWebViewClient = registry.isWebViewClient(className);
                context.isCompletionListener = registry.isMediaCompletionListener(className);
                context.isClickListener = registry.isOnClickListener(className);
                context.isTouchListener = registry.isOnTouchListener(className);
                context.isWebView = registry.isWebView(className);
                context.isTouchTracked = registry.isSubclassOfTarget(className);
                context.interceptsTouch = ClassRegistry.hasInterceptTouch(className);

                MethodHook hook = MethodHook.create(context);
                // Call sites are rewritten in the original code, which a hook then moves.
                MethodImplementation code = rewriteCalls(context, added);
                if (hook != null) {
                    MethodImplementation body = hook.instrument();
                    Method moved = hook.buildDefinition(code);
                    if (moved != null) {
                        added.putIfAbsent(SignatureUtils.getNameAndDescriptor(moved), moved);
                        code = body;
                    }
                }
                if (code == method.getImplementation()) {
                    methods.add(method);
                } else {
                    changed = true;
                    methods.add(new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(),
                            method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), code));
                }
            }
            if (!changed && added.isEmpty()) {
                return classDef;
            }
            methods.addAll(added.values());
            return new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(),
                    classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(), classDef.getFields(), methods);
        } catch (RuntimeException e) {
            if (logErrors) {
                AppWrapperProcessor.logException(e);
            }
            return classDef;
        }
    }

    /**
     * Runs the rewriters over the method's code and adds the proxies they build. Returns the
     * method's own code when no call was rewritten.
     */
    private static MethodImplementation rewriteCalls(InstrumentationContext context, Map<String, Method> added) {
        MutableMethodImplementation editor = new MutableMethodImplementation(context.method.getImplementation());
        Stack operandStack = new Stack();
        String caller = SignatureUtils.getMethodDescriptor(context.method);
        boolean rewritten = false;
        for (int i = 0; i < editor.getInstructions().size(); i++) {
            Instruction instruction = editor.getInstructions().get(i);
            MethodRewriter rewriter = MethodRewriter.create(context, instruction);
            if (rewriter != null) {
                ImmutableMethod proxy = rewriter.buildMethod(instruction, context.sdkName, caller);
                if (proxy != null) {
                    added.putIfAbsent(SignatureUtils.getNameAndDescriptor(proxy), proxy);
                }
                // rewriteNamed returns the index of the last instruction it inserted. The name it is
                // given goes to the SDK column of the weaving log, as the hooks' rows do.
                i = rewriter.rewriteNamed(editor, i, instruction, proxy, context.sdkName, operandStack);
                rewritten = true;
            } else {
                operandStack.push(new StackEntry(instruction, i));
            }
        }
        return rewritten ? editor : context.method.getImplementation();
    }

    /**
     * The proxy classes, the internal bridge classes, the partial extension classes, and each
     * bridge class of the partials dex that a call was pointed at, holding its methods without a
     * bridge annotation and the bridge methods in use.
     */
    private static List<ClassDef> generatedClasses(DexFile partials) {
        Map<String, ClassDef> classes = new LinkedHashMap<>();
        for (ClassDef classDef : ProxyInterfaceRegistry.getInstance().getClasses()) {
            classes.put(classDef.getType(), classDef);
        }
        for (ClassDef classDef : InternalBridgeClasses.getInstance().getClasses()) {
            classes.put(classDef.getType(), classDef);
        }
        PartialsRegistry registry = PartialsRegistry.getInstance();
        for (ClassDef classDef : partials.getClasses()) {
            boolean used = registry.getPartialClasses().contains(classDef);
            // Every class that registerPartials did not exclude is in the bridge table.
            Map<String, Set<Method>> bridges = ExcludedClasses.isExcluded(classDef.getType())
                    ? null : registry.getBridgeMethods(classDef);
            Map<String, Method> methods = new LinkedHashMap<>();
            for (Method method : used ? classDef.getMethods() : PartialsRegistry.filterNonBridged(classDef.getMethods())) {
                methods.put(SignatureUtils.getNameAndDescriptor(method), method);
            }
            if (bridges != null) {
                for (Set<Method> bridgeMethods : bridges.values()) {
                    for (Method method : bridgeMethods) {
                        methods.putIfAbsent(SignatureUtils.getNameAndDescriptor(method), method);
                        used = true;
                    }
                }
            }
            if (used) {
                classes.put(classDef.getType(), new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(),
                        classDef.getSuperclass(), classDef.getInterfaces(), classDef.getSourceFile(),
                        classDef.getAnnotations(), classDef.getFields(), methods.values()));
            }
        }
        return new ArrayList<>(classes.values());
    }
}
