/*
 * Instruments a ContentProvider's onCreate by inserting, in the prologue, a static call to
 * DexBridge.providerOnCreateBefore with the provider object. Because it is a RegisterAwareHook,
 * construction also records the target class in ClassRegistry.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;

import java.util.Collections;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class ContentProviderHook extends RegisterAwareHook {
    public ContentProviderHook(InstrumentationContext context) {
        super(context, false, "ContentProvider onCreate");
    }

    @Override
    protected final void emitPrologue(CodeEmitter codeEmitter, MethodFrame frame) {
        // Count 1 passes only the first parameter register, which holds the ContentProvider. The
        // zeros fill unused register slots.
        codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 1, frame.getFirstParameterRegister(), 0, 0, 0, 0,
                new ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "providerOnCreateBefore",
                Collections.singletonList("Landroid/content/ContentProvider;"), "V")));
    }
}
