/*
 * Reports a resource load in a WebView. The emitted code puts the context identifier in v0 and
 * calls CreativeInfoManager.onResourceLoaded with it and two of the hooked method's parameters,
 * then adds the base invocation.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import java.util.Arrays;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class ResourceLoadedHook extends BaseHook {
    public ResourceLoadedHook(InstrumentationContext context, String tag, boolean isInstance) {
        // isInstance is dropped and false is passed to BaseHook.
        super(context, tag, false);
    }

    @Override
    public final void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount) {
        emitter.addInstruction(InstructionBuilder.build(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.identifier)));
        // Passes v0, then the register one past the first parameter register as the WebView and
        // the one after it as the String. Count 3 means 4 and 5 are not arguments. The
        // const-string has to precede this call so that v0 holds the identifier.
        emitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 3, 0, frame.getFirstParameterRegister() + 1, frame.getFirstParameterRegister() + 2, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onResourceLoaded",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"}),
                "V")));
        super.emitInvoke(emitter, frame, scratchRegisterCount);
    }
}
