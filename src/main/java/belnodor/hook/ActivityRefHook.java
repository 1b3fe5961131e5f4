/*
 * Prepares v1 for an activity hook by copying into it the object in the register one past the
 * first parameter register, ahead of ComponentHook's shared invocation.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;

public final class ActivityRefHook extends ComponentHook {
    public ActivityRefHook(InstrumentationContext context) {
        super(context);
    }

    @Override
    protected final void emitBody(CodeEmitter codeEmitter, MethodFrame frame) {
        // MOVE_OBJECT copies only the reference, so the parameter register itself is left
        // unchanged.
        codeEmitter.addInstruction(InstructionBuilder.buildRegisterPair(Opcode.MOVE_OBJECT, 1, frame.getFirstParameterRegister() + 1));
    }
}
