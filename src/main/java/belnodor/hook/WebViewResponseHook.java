/*
 * Like the headers variant, this emits the inherited invocation, drops its last instruction and
 * appends a call to CreativeInfoManager.onWebViewResponse. The call receives the identifier, a
 * String parameter and a response, and its return value is passed to emitResultHandling.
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

public final class WebViewResponseHook extends RegisterAwareHook {
    public WebViewResponseHook(InstrumentationContext context, String tag, boolean isInstance) {
        // The tag is set here because this RegisterAwareHook constructor leaves it unset.
        super(context, false);
        this.tag = tag;
    }

    @Override
    public final void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount) {
        super.emitInvoke(emitter, frame, scratchRegisterCount);
        // This has to follow super.emitInvoke, because it removes the last instruction emitted
        // there.
        emitter.removeLastInstruction();
        emitter.addInstruction(InstructionBuilder.build(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.identifier)));
        ImmutableMethodReference methodRef = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onWebViewResponse",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Ljava/lang/String;",
                "Landroid/webkit/WebResourceResponse;"}), "Landroid/webkit/WebResourceResponse;");
        // Count 3 passes v0, the register two past the first parameter register as the String, and
        // v2 as the WebResourceResponse; 4 and 5 are unused. The register one past the first
        // parameter register is skipped here, unlike in the headers hook.
        emitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 3, 0, frame.getFirstParameterRegister() + 2, 2, 4, 5, methodRef));
        // emitResultHandling receives the reference, and with it the WebResourceResponse return
        // type, together with 2 and true, where the headers hook passes 1.
        emitResultHandling(emitter, methodRef, instructionFactory, 2, true);
    }
}
