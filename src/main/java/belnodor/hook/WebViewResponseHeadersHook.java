/*
 * Emits the inherited invocation, then replaces its last instruction with a call to
 * CreativeInfoManager.onWebViewResponseWithHeaders. The call receives the identifier, WebView,
 * request and response. Its WebResourceResponse return value is then handed to emitResultHandling.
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

public final class WebViewResponseHeadersHook extends RegisterAwareHook {
    public WebViewResponseHeadersHook(InstrumentationContext context, String tag, boolean isInstance) {
        // The two-argument RegisterAwareHook constructor sets no tag, so the tag is assigned here.
        super(context, false);
        this.tag = tag;
    }

    @Override
    public final void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount) {
        super.emitInvoke(emitter, frame, scratchRegisterCount);
        // Dropping the last base instruction lets the new call take its place, while the rest of
        // the base sequence is kept.
        emitter.removeLastInstruction();
        emitter.addInstruction(InstructionBuilder.build(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.identifier)));
        ImmutableMethodReference methodRef = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onWebViewResponseWithHeaders",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/webkit/WebView;",
                "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceResponse;"}),
                "Landroid/webkit/WebResourceResponse;");
        // Count 4 passes v0 as the identifier, the registers one and two past the first parameter
        // register as WebView and WebResourceRequest, and v2 as the WebResourceResponse; 3 is
        // unused. v2 is passed as it stands and is not loaded in this method.
        emitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 4, 0, frame.getFirstParameterRegister() + 1, frame.getFirstParameterRegister() + 2, 2, 3, methodRef));
        // The method reference, with its WebResourceResponse return type, is handed to
        // emitResultHandling together with the values 1 and true.
        emitResultHandling(emitter, methodRef, instructionFactory, 1, true);
    }
}
