package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.partials.ExecutionInfo;
import belnodor.partials.PartialsRegistry;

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
        super.emitInvoke(m, s, i);
    }

}
