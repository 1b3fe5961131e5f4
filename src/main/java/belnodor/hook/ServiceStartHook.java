/*
 * Service hook that copies the register one past the first parameter register into v1 before the
 * inherited invocation code is emitted.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;

public final class ServiceStartHook extends ServiceHook {
    public ServiceStartHook(InstrumentationContext context) {
        super(context);
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // The move is emitted first so that v1 holds the parameter when super's instructions run.
        codeEmitter.addInstruction(InstructionBuilder.buildRegisterPair(Opcode.MOVE_OBJECT, 1, frame.getFirstParameterRegister() + 1));
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
