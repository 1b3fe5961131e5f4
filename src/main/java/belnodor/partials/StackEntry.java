package belnodor.partials;

import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * An instruction that no rewriter took, with its index in the code being rewritten; the
 * constructor rewriter pops these to find the new-instance of the object it builds.
 */
public class StackEntry {
    private final Instruction instruction;
    private final int index;

    public StackEntry(Instruction instruction, int index) {
        this.instruction = instruction;
        this.index = index;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public int getIndex() {
        return index;
    }
}
