package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.CodeUtils;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.ProxyInterfaceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.util.TypeUtils;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;
import belnodor.partials.ComponentCallFilter;
import belnodor.partials.MappingRegistry;
import belnodor.partials.MethodInfo;
import belnodor.partials.PartialsRegistry;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.util.SignatureUtils;
import org.jf.util.CharSequenceUtils;

/**
 * Base for rewriting one instruction of an instrumented method: the factory picks a subclass by
 * call kind, and subclasses build the proxy method and patch the call site to use it.
 */
public abstract class MethodRewriter extends CodeUtils {
    protected String name = null;
    protected ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;
    protected InstrumentationContext context = null;
    protected ImmutableMethod lastMethod = null;
    private boolean isInterface = false;

    protected MethodRewriter(InstrumentationContext context) {
        this.context = context;
        isInterface = AccessFlags.INTERFACE.isSet(context.classDef.getAccessFlags());
    }

    /**
     * Returns null when the instruction needs no rewrite. The checks run in a fixed order, so a
     * call that takes both an Intent and a Uri always gets the Intent rewriter.
     */
    public static MethodRewriter create(InstrumentationContext context, Instruction statement) {

        if (!(statement instanceof ReferenceInstruction)) {
            return null;
        }

        ReferenceInstruction callStatement = (ReferenceInstruction)statement;

        // calls that take an Intent
        boolean isCheckParams = false;
        MethodReference callee = null;
        if (SignatureUtils.isInvoke(statement)) {
            callee = (MethodReference)callStatement.getReference();
            if (ComponentCallFilter.getInstance().isIntentMethod(callee.getName())) {
                isCheckParams = true;
            }
        }

        boolean hasIntentParam = false;
        if (isCheckParams) {
            hasIntentParam = callee.getParameterTypes().stream().anyMatch(param -> param.equals("Landroid/content/Intent;"));
        }

        // Intent calls are picked up by method name plus an Intent parameter, before any SDK
        // check, so they are rewritten even when sdkName is empty.
        if (hasIntentParam) {
            return new IntentCallRewriter(context, statement);
        }

        // calls that take a Uri
        isCheckParams = false;
        if (SignatureUtils.isInvoke(statement)) {
            callee = (MethodReference)callStatement.getReference();
            if (ComponentCallFilter.getInstance().isUriMethod(callee.getName())) {
                isCheckParams = true;
            }
        }

        boolean hasUriParam = false;
        if (isCheckParams) {
            hasUriParam = callee.getParameterTypes().stream().anyMatch(param -> param.equals("Landroid/net/Uri;"));
        }

        if (hasUriParam) {
            return new UriCallRewriter(context, statement);
        }

        MethodInfo methodInfo = null;
        MethodReference methodRef = null;

        if (SignatureUtils.isInvoke(statement)) {
            methodRef = (MethodReference)callStatement.getReference();
            // The methodRef found here is reused below for the constructor checks.
            methodInfo = findMethodInfo(context.method, methodRef, context.sdkName);
            if (methodInfo != null) {
                String className = methodInfo.getMethod().getDefiningClass();
                // Mapped classes in this package are rewritten even when sdkName is empty.
                if (className.startsWith("Lcom/safedk/android/internal/special/")) {
                    if (SignatureUtils.isConstructorCall(statement)) {
                        return new MappedConstructorRewriter(context, statement, methodInfo);
                    } else {
                        return new MappedMethodRewriter(context, statement, methodInfo);
                    }
                }
            }
        }


        boolean ignoreConstructorCall = false;

        // Everything below applies only while instrumenting a named SDK.
        if (!context.sdkName.isEmpty()) {
            if (SignatureUtils.isInvoke(statement)) {
                if (SignatureUtils.isConstructorCall(statement)) {
                    // A constructor call is left alone when it is an offspring constructor, has no
                    // mapping, or is a constructor chaining to another constructor of its own
                    // class that has a partial.
                    ignoreConstructorCall = PartialsRegistry.getInstance().isOffspringConstructorCall(context, methodRef) ||
                            methodInfo == null ||
                            ((context.method != null) &&
                                    context.method.getName().equals("<init>") &&
                                    methodRef.getName().equals("<init>") &&
                                    PartialsRegistry.getInstance().hasPartial(methodRef.getDefiningClass()) &&
                                    methodRef.getDefiningClass().equals(context.method.getDefiningClass()));
                }

                if (ignoreConstructorCall) {
                    // leave the other constructor call unchanged
                    return null;
                }

                // methodInfo is never null here for a constructor call, because a null methodInfo
                // sets ignoreConstructorCall and returns above.
                if (SignatureUtils.isConstructorCall(statement)) {
                    return new MappedConstructorRewriter(context, statement, methodInfo);
                } else if (methodInfo != null) {
                    return new MappedMethodRewriter(context, statement, methodInfo);
                }
            } else if (SignatureUtils.isFieldAccess(statement)) {
                // Field accesses are only registered as patterns. No rewriter is returned for
                // them.
                FieldReference field = (FieldReference)callStatement.getReference();
                PartialsRegistry.getInstance().registerPattern(context, field);
            }
        }

        return null;
    }

    /**
     * Rewrite the invocation if needed
     * @param editor the annotator to write dex (mutable) format
     * @param next index of next statement to process
     * @param statement the current invocation
     * @param method the matching method
     * @return index of next statement to process
     */
    public int rewriteNamed(MutableMethodImplementation editor,
                       int next,
                       Instruction statement,
                       ImmutableMethod method,
                       String sdkName,
                       Stack operandStack) {
        // The call is recorded before the rewrite.
        recordCall(sdkName);
        return rewriteInvoke(editor,
                next,
                statement,
                method,
                operandStack);
    }

    /**
     * Rewrite the invocation if needed
     * @param editor the annotator to write dex (mutable) format
     * @param next index of next statement to process
     * @param statement the current invocation
     * @param method the matching method
     * @return index of next statement to process
     */
    protected abstract int rewriteInvoke(MutableMethodImplementation editor,
            int next,
            Instruction statement,
            ImmutableMethod method,
            Stack operandStack);

    public String describeCall(MutableMethodImplementation editor,
                               int next) {
        return null;
    }

    public abstract ImmutableMethod buildMethod(Instruction statement,
                                   String sdkName,
                                   String callerSignature);

    /**
     * create a proxy method and update the index to next free method id
     * @param proxyName:  method name
     * @param ownerClassName: method owner (ex: Ljava/lang/String;)
     * @param ownerSdkClass: owner may not be SDK (interfaces)
     * @param args: method arguments
     * @param body: code
     * @return the new method, or null when it was registered for a proxy class
     */

    protected final ImmutableMethod createProxyMethod(String proxyName,
                                                            String ownerClassName,
                                                            String ownerSdkClass,
                                                            List args,
                                                            ImmutableMethodImplementation body) {
        // Builds a public static proxy. When the owner class is non-public and in another package
        // than the instrumented class, or the instrumented class is an interface, the proxy is
        // placed on a proxy interface class instead.
        boolean ownerInaccessible = false;
        ClassInfo classInfo = ClassRegistry.getInstance().findClass(SignatureUtils.toJavaName(ownerClassName));
        boolean samePackage = SignatureUtils.getPackageName(ownerClassName).equals(SignatureUtils.getPackageName(context.classDef.getType()));
        if (!samePackage && (classInfo != null) && (!classInfo.isPublic())) {
            ownerInaccessible = true;
        }

        String proxyClassName = this.context.classDef.getType();
        if (isInterface || ownerInaccessible) { //interface we need to create a custom static proxy method
            String mappedClass = MappingRegistry.getInstance().getMappedName(SignatureUtils.toJavaName(ownerSdkClass));
            proxyClassName = ProxyInterfaceRegistry.getInstance().getProxyInterface(this.context.classDef.getType(), mappedClass);
        }
        ImmutableMethod proxy = new ImmutableMethod(proxyClassName,
                        proxyName,
                        args,
                        ownerClassName,
                AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue(),
        null,
        body);
        // Returns null in that case, and the caller must read the method from lastMethod.
        if (isInterface || ownerInaccessible ) {
            this.lastMethod = proxy;
            ProxyInterfaceRegistry.getInstance().registerInterfaceMethod(proxyClassName, proxy);
            proxy = null; // we registered the new method but we don't want to add it to our
            // main class!!
        }
        return proxy;
    }

    /**
     * Registers a value of this type takes: 0 for void, 2 for wide types, 1 otherwise.
     */
    protected static int slotCount(String type) {
        if (type.equals("V")) {
            return 0;
        } else if (TypeUtils.isWideType(type)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Copies the body, turning each virtual or interface call that matches newMethod into an
     * invoke-super on the same registers. Order and instruction count are unchanged.
     */
    protected final List redirectSuperCalls(MethodImplementation body, MethodReference newMethod) {
        List result = new LinkedList();
        for (Instruction instruction : body.getInstructions()) {
            MethodReference called = null;

            if (instruction instanceof FiveRegisterInstruction && ((instruction.getOpcode() == Opcode.INVOKE_VIRTUAL) || (instruction.getOpcode() == Opcode.INVOKE_INTERFACE))) {
                called = (MethodReference)((ReferenceInstruction) instruction).getReference();
            }

            if (instruction instanceof RegisterRangeInstruction && ((instruction.getOpcode() == Opcode.INVOKE_VIRTUAL_RANGE) || (instruction.getOpcode() == Opcode.INVOKE_INTERFACE_RANGE))) {
                called = (MethodReference)((ReferenceInstruction) instruction).getReference();
            }

            // The name, the parameter types and the return type must all match.
            boolean redirect = (called != null) &&
                    // Types must match
                    classMatches(SignatureUtils.toTypeName(called.getDefiningClass()), SignatureUtils.toTypeName(newMethod.getDefiningClass())) &&
                    // Skip calls on the class of the instrumented method
                    (!called.getDefiningClass().equals(context.method.getDefiningClass())) &&
                    called.getName().equals(newMethod.getName()) &&
                    CharSequenceUtils.listEquals(called.getParameterTypes(), newMethod.getParameterTypes()) &&
                    called.getReturnType().equals(newMethod.getReturnType());

            if (redirect) {
                if (instruction instanceof FiveRegisterInstruction) {
                    FiveRegisterInstruction invoke = (FiveRegisterInstruction)instruction;
                    instruction = new ImmutableInstruction35c(Opcode.INVOKE_SUPER, invoke.getRegisterCount(), invoke.getRegisterC(), invoke.getRegisterD(), invoke.getRegisterE(), invoke.getRegisterF(), invoke.getRegisterG(), newMethod);
                } else {
                    RegisterRangeInstruction invoke = (RegisterRangeInstruction)instruction;
                    instruction = new ImmutableInstruction3rc(Opcode.INVOKE_SUPER_RANGE, invoke.getStartRegister(), invoke.getRegisterCount(), newMethod);
                }
            }
            result.add(instruction);
        }

        return result;
    }


    /**
     * check for mapping for the given method name
     * @param sOwnerName: owner class name
     * @param sMethodName: method name
     * @return mapping or null if no map
     */
    public static String findMappedName(String sOwnerName, String sMethodName) {
        // The lookup is keyed on the owner class. An empty result means no mapping.
        String mappedName = MappingRegistry.getInstance().getMappedName(SignatureUtils.toJavaName(sOwnerName));
        if (!mappedName.isEmpty() && (MappingRegistry.getInstance().isMapped(mappedName, sMethodName, SignatureUtils.toJavaName(sOwnerName)))) {
            return mappedName;
        } else {
            return null;
        }
    }

    protected abstract void recordCall(String sdkName);

    public final String getName() {
        return name;
    }

    /**
     * The types a proxy for the call takes: the receiver type first unless the call is static,
     * then the call's parameter types.
     */
    protected static List<String> getCallTypes(Instruction statement, MethodReference call) {
        List<String> types = new ArrayList<>();
        if (statement.getOpcode() != Opcode.INVOKE_STATIC && statement.getOpcode() != Opcode.INVOKE_STATIC_RANGE) {
            types.add(call.getDefiningClass());
        }
        for (CharSequence type : call.getParameterTypes()) {
            types.add(type.toString());
        }
        return types;
    }

    /**
     * Builds, through createProxyMethod, a static proxy that takes the given types: it logs the
     * call under the tag of sdkName, runs emitCheck, passes all its parameters to target with
     * the range form of opcode, and returns the result as returnType. v0-v1 are its locals and the
     * parameters follow from v2.
     */
    protected final ImmutableMethod createCallProxy(String sdkName, String ownerSdkClass, List<String> types,
                                                     String returnType, Opcode opcode, MethodReference target) {
        CodeEmitter emitter = new CodeEmitter(this.context.classDef);
        emitter.logWithTag(sdkName, "Call> " + SignatureUtils.getMethodDescriptor(target));
        emitCheck(emitter, types);

        List<ImmutableMethodParameter> params = new ArrayList<>();
        int registers = 0;
        for (String type : types) {
            params.add(new ImmutableMethodParameter(type, null, "p" + params.size()));
            registers += slotCount(type);
        }
        Opcode rangeOpcode = Opcode.valueOf(opcode.name().replace("_RANGE", "") + "_RANGE");
        emitter.addInstruction(InstructionBuilder.build(rangeOpcode, 2, registers, target));
        emitResultHandling(emitter, target, this.instructionFactory, 0, false);
        // A bridge may return a supertype of the type the call returns.
        if (!returnType.equals(target.getReturnType()) && !TypeUtils.isPrimitiveType(returnType)) {
            emitter.addInstruction(InstructionBuilder.build(Opcode.CHECK_CAST, 0, new ImmutableTypeReference(returnType)));
        }
        emitReturn(emitter, this.instructionFactory, returnType, 0);

        ImmutableMethodImplementation code = new ImmutableMethodImplementation(registers + 2, emitter.getInstructions(), null, null);
        String proxyName = resolveProxyName(null, target.getDefiningClass(), target.getName(),
                SignatureUtils.getMethodDescriptor(target));
        return createProxyMethod(proxyName, returnType, ownerSdkClass, params, code);
    }

    /**
     * Emits a report on the proxy's parameters, which start at v2; none by default.
     */
    protected void emitCheck(CodeEmitter emitter, List<String> types) {
    }

    /**
     * Replaces the call at next by an invoke-static of the proxy on the same registers and returns
     * next. The call stays when there is no proxy.
     */
    protected final int redirectCall(MutableMethodImplementation editor, int next, Instruction statement, ImmutableMethod method) {
        ImmutableMethod dstMethod = method != null ? method : this.lastMethod;
        if (dstMethod == null) {
            return next;
        }
        ImmutableMethodReference proxy = new ImmutableMethodReference(dstMethod.getDefiningClass(), dstMethod.getName(),
                dstMethod.getParameters(), dstMethod.getReturnType());
        if (statement instanceof FiveRegisterInstruction) {
            FiveRegisterInstruction invoke = (FiveRegisterInstruction) statement;
            editor.replaceInstruction(next, new BuilderInstruction35c(Opcode.INVOKE_STATIC, invoke.getRegisterCount(),
                    invoke.getRegisterC(), invoke.getRegisterD(), invoke.getRegisterE(), invoke.getRegisterF(),
                    invoke.getRegisterG(), proxy));
        } else {
            RegisterRangeInstruction invoke = (RegisterRangeInstruction) statement;
            editor.replaceInstruction(next, new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE,
                    invoke.getStartRegister(), invoke.getRegisterCount(), proxy));
        }
        return next;
    }

    /**
     * The method with the types of the original signature that it carries replaced by the types
     * at the same place in the new one: the owner, each parameter and the return type. Its name,
     * flags and code stay.
     */
    public static Method replaceSignature(String originalSignature, String newSignature, Method method) {
        List<String> from = splitSignature(originalSignature);
        List<String> to = splitSignature(newSignature);
        Map<String, String> types = new HashMap<>();
        for (int i = 0; i < Math.min(from.size(), to.size()) - 1; i++) {
            types.put(from.get(i), to.get(i));
        }
        types.put(from.get(from.size() - 1), to.get(to.size() - 1));

        List<ImmutableMethodParameter> params = new ArrayList<>();
        for (MethodParameter param : method.getParameters()) {
            params.add(new ImmutableMethodParameter(types.getOrDefault(param.getType(), param.getType()),
                    param.getAnnotations(), param.getName()));
        }
        return new ImmutableMethod(method.getDefiningClass(), method.getName(), params,
                types.getOrDefault(method.getReturnType(), method.getReturnType()), method.getAccessFlags(),
                method.getAnnotations(), method.getImplementation());
    }

    /**
     * "Lowner;->name(params)ret" as the owner, each parameter type and the return type.
     */
    private static List<String> splitSignature(String signature) {
        List<String> types = new ArrayList<>();
        types.add(SignatureUtils.getClassType(signature));
        String params = signature.substring(signature.indexOf('(') + 1, signature.indexOf(')'));
        for (int start = 0, end = 0; start < params.length(); start = end) {
            while (params.charAt(end) == '[') {
                end++;
            }
            end = params.charAt(end) == 'L' ? params.indexOf(';', end) + 1 : end + 1;
            types.add(params.substring(start, end));
        }
        types.add(signature.substring(signature.indexOf(')') + 1));
        return types;
    }

    /**
     * The descriptor that bridge annotations give for a type, with "*" for any object.
     */
    public static String normalizeType(String typeDescriptor) {
        return typeDescriptor.equals("L*;") ? "Ljava/lang/Object;" : typeDescriptor;
    }

}
