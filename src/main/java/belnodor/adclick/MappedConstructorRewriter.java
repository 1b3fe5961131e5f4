package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.Instruction;

import org.jf.dexlib2.immutable.ImmutableMethod;
import belnodor.partials.MethodInfo;
import belnodor.partials.PartialsRegistry;

/**
 * Rewrites a constructor call that has a bridge method in the partials: the proxy that replaces
 * the new-instance and the call gets the object from the bridge. A bridge that takes the calling
 * instance gets it as the proxy's first argument, through the static rewrite.
 */
public class MappedConstructorRewriter extends ConstructorRewriter {
    private MethodInfo methodInfo = null;

    public MappedConstructorRewriter(InstrumentationContext context, Instruction statement, MethodInfo methodInfo) {
        super(context, statement);
        this.methodInfo = methodInfo;
    }

    @Override
    public ImmutableMethod buildMethod(Instruction statement, String sdkName, String callerSignature) {
        PartialsRegistry.getInstance().resolveBridgeClass(this.context, this.newCall, this.methodInfo);
        List<String> types = new ArrayList<>();
        if (usesStaticRewrite() && statement.getOpcode() == Opcode.INVOKE_DIRECT) {
            types.add(this.context.classDef.getType());
        }
        for (CharSequence type : this.newCall.getParameterTypes()) {
            types.add(type.toString());
        }
        return createCallProxy(sdkName, this.newCall.getDefiningClass(), types,
                this.newCall.getDefiningClass(), Opcode.INVOKE_STATIC, this.methodInfo.getMethod());
    }

    /**
     * Set for a bridge marked to take the calling instance.
     */
    @Override
    protected boolean usesStaticRewrite() {
        return this.methodInfo.hasAddThisParameter();
    }
}
