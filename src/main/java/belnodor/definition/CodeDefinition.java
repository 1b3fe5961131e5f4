package belnodor.definition;

import java.util.List;

import org.jf.dexlib2.iface.ExceptionHandler;
import org.jf.dexlib2.iface.TryBlock;
import org.jf.dexlib2.iface.debug.DebugItem;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;

/**
 * The code of a method that a rewriter generates.
 */
public class CodeDefinition extends ImmutableMethodImplementation {
    public CodeDefinition(int registerCount, Iterable<? extends Instruction> instructions,
                          List<? extends TryBlock<? extends ExceptionHandler>> tryBlocks,
                          Iterable<? extends DebugItem> debugItems) {
        super(registerCount, instructions, tryBlocks, debugItems);
    }
}
