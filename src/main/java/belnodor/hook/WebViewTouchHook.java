/*
 * Emits a static call to DetectTouchUtils.webViewOnTouch with v0, the WebView in the first
 * parameter register and the MotionEvent after it, followed by the base invocation.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import java.util.Arrays;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class WebViewTouchHook extends BaseHook {
    public WebViewTouchHook(InstrumentationContext context, String tag, boolean isInstance) {
        // false is passed to BaseHook, and isInstance is not forwarded.
        super(context, tag, false);
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // Count 3 makes v0, the first parameter register and the next one the arguments; 3 and 4
        // are unused. The call returns void, so no move-result follows it.
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 3, 0, frame.getFirstParameterRegister(), frame.getFirstParameterRegister() + 1, 3, 4,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "webViewOnTouch",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/webkit/WebView;",
                "Landroid/view/MotionEvent;"}), "V")));
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
