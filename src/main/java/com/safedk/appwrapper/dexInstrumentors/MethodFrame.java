package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

/**
 * The register frame of a hook body: the scratch registers come first, then 'this' for instance
 * methods, then the parameters, so the first parameter register is the scratch count.
 */
public class MethodFrame {
    private int firstParameterRegister;

    public MethodFrame(CodeUtils owner, Method method, int scratchRegisterCount) {
        this.firstParameterRegister = scratchRegisterCount;
    }

    /**
     * The receiver's register for instance methods, else the first parameter's.
     */
    public int getFirstParameterRegister() {
        return firstParameterRegister;
    }
}
