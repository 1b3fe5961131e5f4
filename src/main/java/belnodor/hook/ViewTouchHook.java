/*
 * Reports touches on a view. The emitted code loads the context identifier into v0 and calls
 * CreativeInfoManager.onViewTouched with the View and MotionEvent parameters, then adds the base
 * invocation.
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

public final class ViewTouchHook extends BaseHook {
    public ViewTouchHook(InstrumentationContext context, String tag, boolean isInstance) {
        // isInstance is ignored; false goes to BaseHook.
        super(context, tag, false);
    }

    @Override
    public final void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount) {
        emitter.addInstruction(InstructionBuilder.build(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.identifier)));
        // The View and MotionEvent come from the registers one and two past the first parameter
        // register, and count 3 means 4 and 5 are not arguments. The reference declares a boolean
        // return, but no move-result follows, so the value is discarded.
        emitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 3, 0, frame.getFirstParameterRegister() + 1, frame.getFirstParameterRegister() + 2, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onViewTouched",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"}),
                "Z")));
        super.emitInvoke(emitter, frame, scratchRegisterCount);
    }
}
