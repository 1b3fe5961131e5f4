/*
 * Wraps dexlib2's immutable instruction factory so that the overload a caller picks decides the
 * instruction format: one register plus a reference (21c), up to five listed registers (35c), a
 * register range (3rc), one register (11x) or two registers (12x).
 */
package belnodor.instructions;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

/**
 * Makes the instructions that hooks and rewriters emit, each in the format of its opcode.
 */
public final class InstructionBuilder {
    private InstructionBuilder() {
    }

    /**
     * Format 21c: one 8-bit register and a reference, as in new-instance, const-string or a static
     * field get.
     */
    public static Instruction build(Opcode opcode, int registerA, Reference reference) {
        return ImmutableInstructionFactory.INSTANCE.makeInstruction21c(opcode, registerA, reference);
    }

    /**
     * Format 35c: registerCount, from 0 to 5, says how many of registers C through G the invoke or
     * filled-new-array reads, in that order; the rest are not read.
     */
    public static Instruction build(Opcode opcode, int registerCount, int registerC, int registerD, int registerE,
                                    int registerF, int registerG, Reference reference) {
        return ImmutableInstructionFactory.INSTANCE.makeInstruction35c(opcode, registerCount, registerC, registerD,
                registerE, registerF, registerG, reference);
    }

    /**
     * Format 3rc: the registers from startRegister up to startRegister + registerCount - 1, e.g.
     * start 4 and count 3 pass v4, v5 and v6.
     */
    public static Instruction build(Opcode opcode, int startRegister, int registerCount, Reference reference) {
        return ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(opcode, startRegister, registerCount, reference);
    }

    /**
     * Format 11x: a single register, as in move-result or return.
     */
    public static Instruction build(Opcode opcode, int registerA) {
        return ImmutableInstructionFactory.INSTANCE.makeInstruction11x(opcode, registerA);
    }

    /**
     * Format 12x: two registers of 4 bits each (0 to 15), as in move-object or array-length.
     */
    public static Instruction buildRegisterPair(Opcode opcode, int registerA, int registerB) {
        return ImmutableInstructionFactory.INSTANCE.makeInstruction12x(opcode, registerA, registerB);
    }
}
