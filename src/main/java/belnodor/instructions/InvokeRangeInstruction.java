package belnodor.instructions;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc;

/**
 * A register-range invoke in copied code.
 */
public class InvokeRangeInstruction extends ImmutableInstruction3rc {
    public InvokeRangeInstruction(Opcode opcode, int startRegister, int registerCount, Reference reference) {
        super(opcode, startRegister, registerCount, reference);
    }
}
