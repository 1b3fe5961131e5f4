/*
 * Emits a static call into DetectTouchUtils, passing v0 and a MotionEvent parameter, then the base
 * invocation. The name of the called method is chosen per instance.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import java.util.Arrays;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class TouchHook extends BaseHook {
    /**
     * Name of the DetectTouchUtils method to call. The reference built from it declares (String,
     * MotionEvent) and a void return.
     */
    private String methodName;

    public TouchHook(InstrumentationContext context, String tag, boolean isInstance, String methodName) {
        super(context, tag, false);
        this.methodName = methodName;
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // Count 2 passes v0 as the String and the register one past the first parameter register
        // as the MotionEvent; 3, 4 and 5 are not arguments.
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 2, 0, frame.getFirstParameterRegister() + 1, 3, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", this.methodName,
                Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/view/MotionEvent;"}), "V")));
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
