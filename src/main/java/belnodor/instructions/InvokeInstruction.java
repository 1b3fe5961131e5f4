package belnodor.instructions;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;

/**
 * A five-register invoke in copied code.
 */
public class InvokeInstruction extends ImmutableInstruction35c {
    public InvokeInstruction(Opcode opcode, int registerCount, int registerC, int registerD, int registerE,
                             int registerF, int registerG, Reference reference) {
        super(opcode, registerCount, registerC, registerD, registerE, registerF, registerG, reference);
    }
}
