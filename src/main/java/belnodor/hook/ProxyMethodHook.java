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
 * Hook for a method the partials registry has an ExecutionInfo for. Both its method and its super
 * method, when present, are registered against this context.
 */
public final class ProxyMethodHook extends RegisterAwareHook
{

    private ExecutionInfo processInfo;
    private MethodFrame visitor;

    public ProxyMethodHook(InstrumentationContext i, ExecutionInfo ei)
    {
        super(i, false);
        visitor = null;
        processInfo = ei;
        if(ei.getMethod() != null) {
            PartialsRegistry.getInstance().registerMethod(i, ei.getMethod());
        }
        if(ei.getSuperMethod() != null) {
            PartialsRegistry.getInstance().registerMethod(i, ei.getSuperMethod());
        }
    }

    @Override
    protected final void emitInvoke(CodeEmitter m, MethodFrame s, int i)
    {
        // Keeps the visitor from the most recent instrument call.
        visitor = s;
        emitExecution(m, processInfo.getMethod());
        super.emitInvoke(m, s, i);
        if(processInfo.getSuperMethod() != null)
        {
            // The after bridge runs between the original's result and the return.
            m.removeLastInstruction();
            emitExecution(m, processInfo.getSuperMethod());
            emitReturn(m, instructions, context.method.getReturnType(), 2);
        }
    }

    /**
     * Calls the bridge with the method's last argument registers, as many as the bridge takes, so
     * a bridge that also takes the instance gets 'this' first.
     */
    private void emitExecution(CodeEmitter m, Method bridge)
    {
        if(bridge != null)
        {
            int count = SignatureUtils.getParameterRegisterCount(bridge);
            int end = visitor.getFirstParameterRegister() + SignatureUtils.getParameterRegisterCount(context.method) + (AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 0 : 1);
            m.addInstruction(instructions.makeInstruction3rc(Opcode.INVOKE_STATIC_RANGE, end - count, count, bridge));
        }
    }

}
