/*
 * Emits Dalvik code that reports a Uri held in a register, together with the wrapper's identifier,
 * to BrandSafetyUtils.detectAdClick. The constructor sets android.net.Uri as the tracked type for
 * AdClickHookBase. captureSource records the method to inspect, and emitAdClickCheck appends the
 * reporting instructions.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import java.util.Arrays;

import belnodor.instructions.InstructionBuilder;
import org.jf.dexlib2.Opcode;
import belnodor.partials.MethodInfo;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.wrappers.Wrapper;

/**
 * Detects ad clicks on a Uri and reports them to BrandSafetyUtils
 */
public final class AdClickHook extends AdClickHookBase {
    protected AdClickHook(InstrumentationContext context, Wrapper wrapper) {
        super(context, wrapper, "Landroid/net/Uri;");
    }

    @Override
    protected final boolean captureSource(MethodInfo sourceMethodInfo) {
        // A non-null MethodInfo is always accepted and its method is stored in sourceMethod. Only
        // null falls through to the base class decision.
        if (sourceMethodInfo != null) {
            sourceMethod = sourceMethodInfo.getMethod();
            return true;
        }
        return super.captureSource(sourceMethodInfo);
    }

    @Override
    protected final void emitAdClickCheck(CodeEmitter codeEmitter, int uriRegister) {
        // With an empty identifier nothing is emitted, so the check is skipped. Otherwise v0
        // receives the identifier, and the static call passes uriRegister then v0, matching
        // detectAdClick(Uri, String). The count 2 makes only those two registers arguments, so 2,
        // 3 and 4 are not passed.
        if (!wrapper.identifier.isEmpty()) {
            codeEmitter.addInstruction(InstructionBuilder.build(Opcode.CONST_STRING, 0, new ImmutableStringReference(wrapper.identifier)));
            codeEmitter.addInstruction(InstructionBuilder.build(Opcode.INVOKE_STATIC, 2, uriRegister, 0, 2, 3, 4,
                    new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                    "detectAdClick", Arrays.asList("Landroid/net/Uri;", "Ljava/lang/String;"), "V")));
        }
    }
}
