/*
 * Emits a static call to DetectTouchUtils.viewGroupOnTouch with v0, the ViewGroup in the first
 * parameter register and the MotionEvent after it, then the base invocation.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import java.util.Arrays;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class ViewGroupTouchHook extends BaseHook {
    public ViewGroupTouchHook(InstrumentationContext context, String tag) {
        // Uses BaseHook's two-argument constructor, which relies on MethodHook's single-argument
        // setup.
        super(context, tag);
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // Unlike the hooks that skip the first parameter register, this one passes it directly as
        // the ViewGroup. Count 3 leaves 3 and 4 unused. v0 is passed as it stands and is not
        // loaded here.
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 3, 0, frame.getFirstParameterRegister(), frame.getFirstParameterRegister() + 1, 3, 4,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "viewGroupOnTouch",
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/view/ViewGroup;",
                "Landroid/view/MotionEvent;"}), "V")));
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
