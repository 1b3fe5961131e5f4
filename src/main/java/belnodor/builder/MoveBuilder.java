package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction32x;

/**
 * A 16-bit register move placed into mutable code.
 */
public class MoveBuilder extends BuilderInstruction32x {
    public MoveBuilder(Opcode opcode, int registerA, int registerB) {
        super(opcode, registerA, registerB);
    }
}
