package belnodor.adclick;

import com.safedk.appwrapper.AppWrapperProcessor;
import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;
import com.safedk.appwrapper.dexInstrumentors.RegisterAllocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.builder.instruction.BuilderInstruction32x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.partials.MappingRegistry;
import belnodor.partials.StackEntry;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import belnodor.util.SignatureUtils;

/**
 * This is for rewriting constructors
 * The call is replaced by a static method that creates, initializes and returns the instance
 */
public class ConstructorRewriter extends MethodRewriter {

    /**
     * The constructor being replaced, taken from the call instruction.
     */
    protected MethodReference newCall = null;

    protected ConstructorRewriter(InstrumentationContext context, Instruction statement) {
        super(context);

        this.newCall = (MethodReference)((ReferenceInstruction)statement).getReference();
        markMapped(this.newCall);
    }

    /**
     * When the constructor's class has a mapped name, that mapping is flagged as used.
     */
    protected void markMapped(MethodReference method) {
        String ownerClass = SignatureUtils.toJavaName(method.getDefiningClass());
        String mappedName = MappingRegistry.getInstance().getMappedName(ownerClass);

        // The original has been mapped no need to look at it
        if (!mappedName.isEmpty()) {
            MappingRegistry.getInstance().setMapped(mappedName, true);
        }
    }

    @Override
    public ImmutableMethod buildMethod(Instruction statement,
                                          String sdkName,
                                          String callerSignature) {
        // The proxy uses registers v0-v1 as locals, v2 for the new instance, and the parameters
        // after that. For example, ctor(int, long) gives 3 parameter registers, 6 registers in
        // all, and parameters in v3-v5.
        CodeEmitter emitter = new CodeEmitter(this.context.classDef);
        //now write the method
        MethodReference callee = this.newCall;

        String sOrigin = SignatureUtils.getMethodDescriptor(callee);

        String sProxyName = resolveProxyName(null, callee.getDefiningClass(), "init", sOrigin);

        emitter.logWithTag(sdkName,"Call> " + SignatureUtils.getMethodDescriptor(this.newCall));

        // The guarded call is emitted before the object is created.
        emitter.emitGuardedCall(null, 1, null);

        int iRegCount = SignatureUtils.getParameterRegisterCount(this.newCall);

        //create
        emitter.addInstruction(InstructionBuilder.build(Opcode.NEW_INSTANCE, 2,
                new ImmutableTypeReference(this.newCall.getDefiningClass())));

        // The instance in v2 is followed by the parameters, so the five-register form holds at
        // most four parameter registers.
        if (statement.getOpcode() == Opcode.INVOKE_DIRECT) {
            emitter.addInstruction(InstructionBuilder.build(
                    Opcode.INVOKE_DIRECT,
                    iRegCount + 1,
                    2,
                    3,
                    4,
                    5,
                    6,
                    ((ReferenceInstruction)statement).getReference()));
        } else if (statement.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            RegisterRangeInstruction instruction = (RegisterRangeInstruction)statement;

            // The original range count already includes the instance, so the range starts at v2
            // with the same count.
            emitter.addInstruction(InstructionBuilder.build(
                    Opcode.INVOKE_DIRECT_RANGE,
                    2, //first register
                    instruction.getRegisterCount(),
                    ((ReferenceInstruction)statement).getReference()));
        } else {
            AppWrapperProcessor.logException(new Exception("Unexpected opcode for constructor"));
        }

        emitter.addInstruction(InstructionBuilder.build(
                Opcode.RETURN_OBJECT,
                2)); //the new instance

        // Dalvik places parameters in the last registers, so this size puts the first parameter at
        // v3, matching the invoke above.
        ImmutableMethodImplementation code = new ImmutableMethodImplementation(iRegCount + 3,
                emitter.getInstructions(),
                null,
                null);

        int paramIndex = 0;
        List<ImmutableMethodParameter> params = new ArrayList<>();
        // The proxy is static with no receiver, so its parameters are exactly the constructor's,
        // named p0, p1 and so on.
        for (CharSequence paramType : this.newCall.getParameterTypes()) {
            ImmutableMethodParameter param = new ImmutableMethodParameter(paramType.toString(),
                    null, "p" + paramIndex);
            params.add(param);
            paramIndex ++;
        }

        return createProxyMethod(sProxyName, this.newCall.getDefiningClass(),
                this.newCall.getDefiningClass(), params, code);
    }

    /**
     * Rewrite the invocation if needed
     * @param editor the annotator to write dex (mutable) format
     * @param next index of next statement to process
     * @param statement the current invocation
     * @param method the matching method
     * @return index of next statement to process
     */
    @Override
    public int rewriteInvoke(MutableMethodImplementation editor,
                             int next,
                             Instruction statement,
                             ImmutableMethod method,
                             Stack operandStack) {
        ImmutableMethod dstMethod = method;

        // createProxyMethod returns null when the proxy was registered on a proxy class, and the
        // method is then in lastMethod.
        if (dstMethod == null) {
            dstMethod = this.lastMethod; // method registered for a proxy class
        }

        String sType;
        int ctorTarget;
        FiveRegisterInstruction invoke = null;
        RegisterRangeInstruction rangeInvoke = null;

        if (statement.getOpcode() == Opcode.INVOKE_DIRECT) {
            invoke = (FiveRegisterInstruction)statement;
            MethodReference constructor = (MethodReference)((ReferenceInstruction) invoke).getReference();
            sType = constructor.getDefiningClass();
            ctorTarget = invoke.getRegisterC();
        } else if (statement.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            rangeInvoke = (RegisterRangeInstruction)statement;
            MethodReference constructor = (MethodReference)((ReferenceInstruction) rangeInvoke).getReference();
            sType = constructor.getDefiningClass();
            ctorTarget = rangeInvoke.getStartRegister();
        } else {
            AppWrapperProcessor.logException(new Exception("Unexpected opcode for constructor"));
            sType = null;
            ctorTarget = 0;
        }

        Instruction21c lastNew = null;
        List aliasMoves = new ArrayList();

        // The stack is popped back to the new-instance of this type. That instruction is removed
        // because the proxy now allocates the object, and next is decremented since later indexes
        // shift down by one. Entries popped on the way are discarded.
        while ((lastNew == null) && (!operandStack.isEmpty())) {
            StackEntry prevStackStatement = (StackEntry)operandStack.pop();
            Instruction prevStatement = prevStackStatement.getInstruction();

            if (prevStatement.getOpcode() == Opcode.NEW_INSTANCE) {
                Instruction21c newStatement = (Instruction21c)prevStatement;

                TypeReference newType = (TypeReference)newStatement.getReference();
                if (newType.getType().equals(sType)) {
                    // the new-instance that created the object

                    lastNew = newStatement;
                    editor.removeInstruction(prevStackStatement.getIndex());
                    next --;
                }
            } else if (prevStatement.getOpcode() == Opcode.MOVE_OBJECT
                    ||
                    prevStatement.getOpcode() == Opcode.MOVE_OBJECT_FROM16) {
                // Moves are inserted at the front, which restores program order (earliest first).
                aliasMoves.add(0, prevStackStatement);
            }
        }
        Set<Integer> aliasRegisters = new HashSet<>();

        if (lastNew == null) {
            AppWrapperProcessor.getLogger().debug("new-instance instruction not found for ctor" +
                    " invocation in " + this.context.method.getDefiningClass()
                    + " " + this.context.method.getName() + " !");
        } else {
            aliasRegisters.add(lastNew.getRegisterA()); // add first register
            // shift starts at 1 because the removed new-instance came before every collected move.
            // Each removed move shifts the later ones by one more.
            int shift = 1;
            Iterator aliasIter = aliasMoves.iterator();
            while (aliasIter.hasNext()) {
                StackEntry prevStackStatement = (StackEntry)aliasIter.next();
                TwoRegisterInstruction moveStatement =
                        (TwoRegisterInstruction)prevStackStatement.getInstruction();
                int targetReg = moveStatement.getRegisterA();
                // A move that copies the uninitialized object is removed and its target becomes an
                // alias. A move that overwrites an alias ends that alias.
                if (aliasRegisters.contains(moveStatement.getRegisterB())) {
                    editor.removeInstruction(prevStackStatement.getIndex() - shift);
                    next--;
                    aliasRegisters.add(targetReg);
                    shift++;
                } else if (aliasRegisters.contains(targetReg)) {
                    aliasRegisters.remove(targetReg);
                }
            }
        }

        // The constructor target is filled directly by move-result-object, so it needs no copy.
        aliasRegisters.remove(ctorTarget); // the constructor target gets the result directly

        if (statement.getOpcode() == Opcode.INVOKE_DIRECT) {
            if (usesStaticRewrite()) {
                // static rewrite passing an extra register first
                Method caller = this.context.method;
                // This counts the non-parameter registers, adding one for the receiver when the
                // method is not static. For example, 6 registers, 2 parameters and a non-static
                // method leave 3.
                int nonParameterRegisters = caller.getImplementation().getRegisterCount() - (caller.getParameters().size() + ( 1 ^ (AccessFlags.STATIC.isSet(caller.getAccessFlags()) ? 1 : 0)));
                RegisterAllocator allocator = new RegisterAllocator(this, caller, nonParameterRegisters);

                editor.replaceInstruction(next, new BuilderInstruction35c(
                        Opcode.INVOKE_STATIC,
                        invoke.getRegisterCount(), allocator.getRegister(),
                        invoke.getRegisterD(), invoke.getRegisterE(), invoke.getRegisterF(), invoke.getRegisterG(),
                        new ImmutableMethodReference(dstMethod.getDefiningClass(), dstMethod.getName(),
                                dstMethod.getParameters(), dstMethod.getReturnType())));
                // goto next
                next++;
            } else {
                // Register C held the uninitialized instance. It is dropped, D-G shift down, and
                // the count drops by one, so the trailing 0 is never read.
                editor.replaceInstruction(next,
                        new BuilderInstruction35c(
                                Opcode.INVOKE_STATIC,
                                invoke.getRegisterCount() - 1, // patch
                                invoke.getRegisterD(),
                                invoke.getRegisterE(),
                                invoke.getRegisterF(),
                                invoke.getRegisterG(),
                                0,
                                new ImmutableMethodReference(dstMethod.getDefiningClass(), dstMethod.getName(),
                                        dstMethod.getParameters(), dstMethod.getReturnType())));
                // goto next
                next ++;
            }
            // The built object lands in the original instance register, so later uses see the
            // constructed object.
            editor.addInstruction(next,
                    new BuilderInstruction11x(
                            Opcode.MOVE_RESULT_OBJECT,
                            invoke.getRegisterC()));
        } else if (statement.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            // next is advanced first, so the replace targets next - 1 and the move-result goes
            // right after it.
            next ++; //goto next
            editor.replaceInstruction(next - 1,
                    new BuilderInstruction3rc(
                            Opcode.INVOKE_STATIC_RANGE,
                            rangeInvoke.getStartRegister() + 1,
                            rangeInvoke.getRegisterCount() - 1,
                            new ImmutableMethodReference(dstMethod.getDefiningClass(),
                                    dstMethod.getName(),
                                    dstMethod.getParameters(),
                                    dstMethod.getReturnType())));
            editor.addInstruction(next,
                    new BuilderInstruction11x(
                            Opcode.MOVE_RESULT_OBJECT,
                            rangeInvoke.getStartRegister()));
        }

        //no change for the new-instance code

        //add aliases
        for (int aliasResult : aliasRegisters) {
            next ++;
            editor.addInstruction(next,
                    new BuilderInstruction32x(
                            Opcode.MOVE_OBJECT_16,
                            aliasResult, ctorTarget));
        }

        // This is the index of the last inserted instruction.
        return next;
    }


    /**
     * @return whether the static call gets an extra register first
     */
    protected boolean usesStaticRewrite() {
        return false;
    }

    /**
     * Default implementation of recording the call
     * @param sdkName the SDK that the call is recorded under
     */
    @Override
    protected void recordCall(String sdkName) {
        InstrumentationLog.getInstance().recordConstructorWeaving(
                this.context.classDef.getType(), this.context.method,
                sdkName, this.newCall, null
        );
    }


}
