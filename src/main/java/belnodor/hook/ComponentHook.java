/*
 * Shared base for activity hooks. It tags the hook with the target's name and lets each subclass
 * emit its own setup instructions ahead of the common MethodHook invocation.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.partials.PartialsRegistry;

public abstract class ComponentHook extends BaseHook {
    protected abstract void emitBody(CodeEmitter codeEmitter, MethodFrame frame);

    public ComponentHook(InstrumentationContext context) {
        // Location availability is read from the PartialsRegistry singleton once, at construction.
        super(context, "Activity " + context.target.getName(), false, PartialsRegistry.getInstance().isLocationAvailable());
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // emitBody runs first, so its instructions, such as loading v1, come before the invocation
        // code that follows.
        emitBody(codeEmitter, frame);
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
