/*
 * Hooks a receiver's onReceive by copying the register two past the first parameter register into
 * v1 and then running the shared MethodHook invocation. The hook is tagged "Receiver onReceive"
 * and built with the registry's location flag.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import belnodor.partials.PartialsRegistry;

public final class ReceiverHook extends BaseHook {
    public ReceiverHook(InstrumentationContext context) {
        super(context, "Receiver onReceive", false, PartialsRegistry.getInstance().isLocationAvailable());
    }

    @Override
    protected final void emitInvoke(CodeEmitter codeEmitter, MethodFrame frame, int scratchRegisterCount) {
        // The copy precedes super.emitInvoke, so v1 is set before the code it emits.
        codeEmitter.addInstruction(InstructionBuilder.buildRegisterPair(Opcode.MOVE_OBJECT, 1, frame.getFirstParameterRegister() + 2));
        super.emitInvoke(codeEmitter, frame, scratchRegisterCount);
    }
}
