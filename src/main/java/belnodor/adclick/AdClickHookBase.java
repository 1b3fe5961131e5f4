package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import org.jf.dexlib2.iface.Method;

import belnodor.partials.MethodInfo;
import belnodor.wrappers.Wrapper;

/**
 * Base of the hooks that a call proxy runs on a value of one type before the call it makes, to
 * report an ad click.
 */
public abstract class AdClickHookBase {
    protected InstrumentationContext context;
    protected Wrapper wrapper;
    protected String type;
    protected Method sourceMethod = null;

    protected AdClickHookBase(InstrumentationContext context, Wrapper wrapper, String type) {
        this.context = context;
        this.wrapper = wrapper;
        this.type = type;
    }

    /**
     * Whether the hook took the method of the given info as the source of the clicks; the base
     * takes none.
     */
    protected boolean captureSource(MethodInfo sourceMethodInfo) {
        return false;
    }

    /**
     * Emits the check of the value in the given register.
     */
    protected abstract void emitAdClickCheck(CodeEmitter codeEmitter, int register);
}
