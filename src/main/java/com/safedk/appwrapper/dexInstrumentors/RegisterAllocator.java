package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

import belnodor.adclick.MethodRewriter;

/**
 * Picks the register that a static call rewrite passes as its extra first argument: the first
 * register after the method's non-parameter registers, which holds the receiver of an instance
 * method, moved by the owner's register shift.
 */
public class RegisterAllocator {
    private final MethodRewriter owner;
    private final Method method;
    private final int nonParameterRegisters;

    public RegisterAllocator(MethodRewriter owner, Method method, int nonParameterRegisters) {
        this.owner = owner;
        this.method = method;
        this.nonParameterRegisters = nonParameterRegisters;
    }

    public int getRegister() {
        return nonParameterRegisters + owner.getRegisterShift(method);
    }
}
