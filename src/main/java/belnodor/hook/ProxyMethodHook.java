package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.HookVisitor;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

import belnodor.partials.ExecutionInfo;
import belnodor.partials.PartialsRegistry;

/**
 * Hook for a method the partials registry has an ExecutionInfo for. Both its method and its super
 * method, when present, are registered against this context.
 */
public final class ProxyMethodHook extends RegisterAwareHook
{

    private ExecutionInfo processInfo;
    private HookVisitor visitor;

    public ProxyMethodHook(MethodContext i, ExecutionInfo ei)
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
    protected final void emitInvoke(CodeEmitter m, HookVisitor s, int i)
    {
        // Keeps the visitor from the most recent instrument call.
        visitor = s;
        super.emitInvoke(m, s, i);
    }

}
