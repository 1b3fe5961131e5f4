package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.iface.reference.Reference;

/**
 * A five-register invoke placed into mutable code.
 */
public class InvokeBuilder extends BuilderInstruction35c {
    public InvokeBuilder(Opcode opcode, int registerCount, int registerC, int registerD, int registerE,
                         int registerF, int registerG, Reference reference) {
        super(opcode, registerCount, registerC, registerD, registerE, registerF, registerG, reference);
    }
}
