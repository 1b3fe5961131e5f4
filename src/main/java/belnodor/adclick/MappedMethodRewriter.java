/*
 * Maps a call onto a bridge method from the partials. buildMethod registers the bridge's class
 * with PartialsRegistry and builds a static proxy that has the original call's parameter and
 * return types but invokes the bridge. rewriteInvoke then points the original instruction at the
 * proxy it is given, and recordCall logs the weaving under the bridge's name. Unlike
 * IntentCallRewriter, super calls are not exempt here.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;

import java.util.Stack;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;

import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.partials.MethodInfo;
import belnodor.partials.PartialsRegistry;

/**
 * Rewrites a call that has a bridge method in the partials: the call goes through a static proxy
 * that logs it and passes the receiver and arguments to the bridge, whose class is then written
 * with the output.
 */
public class MappedMethodRewriter extends MethodRewriter {
    private MethodReference call = null;
    private MethodInfo methodInfo = null;

    public MappedMethodRewriter(InstrumentationContext context, Instruction statement, MethodInfo methodInfo) {
        super(context);
        // The cast assumes an instruction that holds a method reference; any other instruction
        // throws ClassCastException here.
        this.call = (MethodReference)((ReferenceInstruction)statement).getReference();
        this.methodInfo = methodInfo;
    }

    @Override
    public ImmutableMethod buildMethod(Instruction statement, String sdkName, String callerSignature) {
        // Runs on every build, before the proxy refers to the bridge method of the same
        // MethodInfo.
        PartialsRegistry.getInstance().resolveBridgeClass(this.context, this.call, this.methodInfo);
        // The original opcode is not passed on: the proxy always invokes the bridge with
        // INVOKE_STATIC, so the same proxy shape serves virtual, interface, direct and super
        // calls.
        return createCallProxy(sdkName, call.getDefiningClass(), getCallTypes(statement, call),
                call.getReturnType(), Opcode.INVOKE_STATIC, this.methodInfo.getMethod());
    }

    @Override
    protected int rewriteInvoke(MutableMethodImplementation editor, int next, Instruction statement, ImmutableMethod method,
                                Stack operandStack) {
        return redirectCall(editor, next, statement, method);
    }

    @Override
    protected void recordCall(String sdkName) {
        // Logs both sides, the bridge name taken from the bridge method and the original call
        // reference, under the class and method being instrumented.
        InstrumentationLog.getInstance().recordPartialWeaving(this.context.classDef.getType(), this.context.method,
                sdkName, PartialsRegistry.extractBridgeName(this.methodInfo.getMethod()), this.call, null);
    }
}
