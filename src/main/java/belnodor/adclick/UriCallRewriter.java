package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import java.util.List;

import org.jf.dexlib2.iface.instruction.Instruction;

import belnodor.wrappers.Wrapper;

/**
 * Rewrites a call that takes a Uri: its proxy also reports the first Uri parameter as an ad click
 * of the instrumented SDK, through AdClickHook, before it makes the call.
 */
public class UriCallRewriter extends IntentCallRewriter {

    public UriCallRewriter(InstrumentationContext context, Instruction statement) {
        super(context, statement);
    }

    @Override
    protected void emitCheck(CodeEmitter emitter, List<String> types) {
        int uriRegister = 2;
        for (String type : types.subList(0, types.indexOf("Landroid/net/Uri;"))) {
            uriRegister += slotCount(type);
        }
        new AdClickHook(this.context, new Wrapper(this.context.sdkName)).emitAdClickCheck(emitter, uriRegister);
    }
}
