package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.reference.Reference;

/**
 * A register-range invoke placed into mutable code.
 */
public class InvokeRangeBuilder extends BuilderInstruction3rc {
    public InvokeRangeBuilder(Opcode opcode, int startRegister, int registerCount, Reference reference) {
        super(opcode, startRegister, registerCount, reference);
    }
}
