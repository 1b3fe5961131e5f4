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

/**
 * Rewrites a call that takes an Intent: the call goes through a static proxy that logs it and
 * then makes the same call. A super call stays as it is, since a static method cannot make it.
 */
public class IntentCallRewriter extends MethodRewriter {
    protected MethodReference call = null;
    private boolean superCall = false;

    public IntentCallRewriter(InstrumentationContext context, Instruction statement) {
        super(context);
        this.call = (MethodReference)((ReferenceInstruction)statement).getReference();
        this.superCall = statement.getOpcode() == Opcode.INVOKE_SUPER || statement.getOpcode() == Opcode.INVOKE_SUPER_RANGE;
    }

    @Override
    public ImmutableMethod buildMethod(Instruction statement, String sdkName, String callerSignature) {
        if (superCall) {
            return null;
        }
        return createCallProxy(sdkName, call.getDefiningClass(), getCallTypes(statement, call),
                call.getReturnType(), statement.getOpcode(), call);
    }

    @Override
    protected int rewriteInvoke(MutableMethodImplementation editor, int next, Instruction statement, ImmutableMethod method,
                                Stack operandStack) {
        return redirectCall(editor, next, statement, method);
    }

    @Override
    protected void recordCall(String sdkName) {
        if (!superCall) {
            InstrumentationLog.getInstance().recordMethodWeaving(this.context.classDef.getType(), this.context.method,
                    sdkName, this.call, null);
        }
    }
}
