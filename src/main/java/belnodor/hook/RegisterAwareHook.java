/*
 * MethodHook that records its target class in the ClassRegistry singleton when built and reserves
 * extra registers for its register set.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import belnodor.partials.ClassRegistry;
import belnodor.registers.RegisterSet;
import belnodor.util.SignatureUtils;

public class RegisterAwareHook extends MethodHook {
    private RegisterSet registers;

    public RegisterAwareHook(InstrumentationContext context, boolean isInstance, String tag) {
        super(context);
        this.tag = tag;
        registerTargetClass();
    }

    public RegisterAwareHook(InstrumentationContext context, boolean isInstance) {
        super(context);
        registerTargetClass();
    }

    @Override
    protected final int extraRegisters() {
        // Returns the larger of the base count and the set size plus one. With no set the required
        // value is 1, so at least one register is reserved. Example: base 2 and a set of 3 give
        // max(2, 4) = 4.
        int baseCount = super.extraRegisters();
        int required = (this.registers == null ? 0 : this.registers.size()) + 1;
        return Math.max(baseCount, required);
    }

    private void registerTargetClass() {
        // The descriptor is converted with SignatureUtils before registering. Every constructor
        // calls this method.
        ClassRegistry.getInstance().register(SignatureUtils.fromDescriptor(context.target.getDescriptor()));
    }
}
