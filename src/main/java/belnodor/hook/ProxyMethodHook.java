package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;

import belnodor.partials.ExecutionInfo;
import belnodor.partials.PartialsRegistry;
import belnodor.util.SignatureUtils;

/**
 * Hook for a method the partials registry has an ExecutionInfo for. Both its before and after
 * methods, when present, are registered against this context.
 */
public final class ProxyMethodHook extends RegisterAwareHook
{

    private ExecutionInfo execution;
    private MethodFrame lastFrame;

    public ProxyMethodHook(InstrumentationContext context, ExecutionInfo executionInfo)
    {
        super(context, false);
        execution = executionInfo;
        if(executionInfo.getBeforeMethod() != null) {
            PartialsRegistry.getInstance().registerMethod(context, executionInfo.getBeforeMethod());
        }
        if(executionInfo.getAfterMethod() != null) {
            PartialsRegistry.getInstance().registerMethod(context, executionInfo.getAfterMethod());
        }
    }

    @Override
    protected final void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount)
    {
        // Keeps the frame from the most recent instrument call.
        lastFrame = frame;
        emitExecution(emitter, execution.getBeforeMethod());
        super.emitInvoke(emitter, frame, scratchRegisterCount);
        if(execution.getAfterMethod() != null)
        {
            // The after bridge runs between the original's result and the return.
            emitter.removeLastInstruction();
            emitExecution(emitter, execution.getAfterMethod());
            emitReturn(emitter, instructionFactory, context.method.getReturnType(), 2);
        }
    }

    /**
     * Calls the bridge with the method's last argument registers, as many as the bridge takes, so
     * a bridge that also takes the instance gets 'this' first.
     */
    private void emitExecution(CodeEmitter emitter, Method bridge)
    {
        if(bridge != null)
        {
            int count = SignatureUtils.getParameterRegisterCount(bridge);
            int end = lastFrame.getFirstParameterRegister() + SignatureUtils.getParameterRegisterCount(context.method) + (AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 0 : 1);
            emitter.addInstruction(instructionFactory.makeInstruction3rc(Opcode.INVOKE_STATIC_RANGE, end - count, count, bridge));
        }
    }

}
