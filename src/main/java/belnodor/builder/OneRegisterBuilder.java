package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;

/**
 * A one-register instruction placed into mutable code.
 */
public class OneRegisterBuilder extends BuilderInstruction11x {
    public OneRegisterBuilder(Opcode opcode, int registerA) {
        super(opcode, registerA);
    }
}
