/*
 * Gives activity hooks an Intent in v1. Before ComponentHook's shared invocation code, it calls
 * getIntent on the Activity held in the first parameter register and stores the result.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class ActivityIntentHook extends ComponentHook {
    public ActivityIntentHook(InstrumentationContext context) {
        super(context);
    }

    @Override
    protected final void emitBody(CodeEmitter codeEmitter, MethodFrame frame) {
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_VIRTUAL, 1, frame.getFirstParameterRegister(), 1, 2, 3, 4,
                new ImmutableMethodReference("Landroid/app/Activity;", "getIntent", null, "Landroid/content/Intent;")));
        // The move has to follow the invoke directly to capture its return value, which leaves the
        // Intent in v1 for the instructions emitted afterwards.
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.MOVE_RESULT_OBJECT, 1));
    }
}
