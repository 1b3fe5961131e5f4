package com.safedk.appwrapper.dexInstrumentors;

import java.util.Collections;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

import belnodor.partials.MappingRegistry;

/**
 * Wraps the code of a bridge method that goes on an internal bridge class, so that each call
 * still logs the bridge it stands for.
 */
public final class MethodCodeWrapper {
    private MethodCodeWrapper() {
    }

    /**
     * Puts a log call in front of the code, tagged with the SDK name: "Bridge> " with the bridge
     * name and the signature of the bridge call. It overwrites v0, which is a local of the code.
     * The bridge method and the flag are not read.
     */
    public static MethodImplementation wrap(MethodImplementation code, Method bridgeMethod, boolean flag,
                                            String sdkName, String bridgeName, String bridgeCallSignature) {
        MutableMethodImplementation wrapped = new MutableMethodImplementation(code);
        String message = MappingRegistry.getInstance().getTag(sdkName) + "|SafeDK: Bridge> " + bridgeName + " " + bridgeCallSignature;
        wrapped.addInstruction(0, new BuilderInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(message)));
        wrapped.addInstruction(1, new BuilderInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 0, 0, 0, 0,
                new ImmutableMethodReference("Lcom/safedk/android/utils/Logger;", "d", Collections.singletonList("Ljava/lang/String;"), "I")));
        return wrapped;
    }
}
