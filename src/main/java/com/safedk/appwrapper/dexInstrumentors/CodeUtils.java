package com.safedk.appwrapper.dexInstrumentors;

import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.util.TypeUtils;

import belnodor.partials.ClassRegistry;
import belnodor.partials.MethodInfo;
import belnodor.partials.PartialsRegistry;
import belnodor.util.SignatureUtils;

/**
 * Base of the hooks and rewriters that generate code: the names of generated methods, result and
 * return emission, and the class checks they share.
 */
public class CodeUtils {
    /**
     * How far the registers of the given method move in the generated frame; none by default.
     */
    protected int getRegisterShift(Method method) {
        return 0;
    }

    protected int getRegisterCount(Method method) {
        return method.getImplementation().getRegisterCount();
    }

    /**
     * A method name that is new on the owner class and the same for every run: the method name,
     * "$" and the hex hash of the full signature, e.g. "onCreate$1f0c3a2b".
     */
    protected String buildHookName(Object unused, String ownerDesc, String name, String fullSignature) {
        return name + "$" + Integer.toHexString(fullSignature.hashCode());
    }

    /**
     * Proxy methods are named the same way as hook methods.
     */
    protected String resolveProxyName(Object unused, String ownerDesc, String name, String fullSignature) {
        return buildHookName(unused, ownerDesc, name, fullSignature);
    }

    /**
     * Moves the result of the invoke of ref, just emitted, into register (and the one after it for
     * wide types); nothing for void. With returnIt the register is also returned.
     */
    protected void emitResultHandling(CodeEmitter emitter, MethodReference ref, ImmutableInstructionFactory factory, int register, boolean returnIt) {
        String returnType = ref.getReturnType();
        if (!returnType.equals("V")) {
            Opcode move = TypeUtils.isWideType(returnType) ? Opcode.MOVE_RESULT_WIDE
                    : (returnType.startsWith("L") || returnType.startsWith("[")) ? Opcode.MOVE_RESULT_OBJECT : Opcode.MOVE_RESULT;
            emitter.addInstruction(factory.makeInstruction11x(move, register));
        }
        if (returnIt) {
            emitReturn(emitter, factory, returnType, register);
        }
    }

    protected void emitReturn(CodeEmitter emitter, ImmutableInstructionFactory factory, String returnType, int register) {
        if (returnType.equals("V")) {
            emitter.addInstruction(factory.makeInstruction10x(Opcode.RETURN_VOID));
        } else {
            Opcode returnOpcode = TypeUtils.isWideType(returnType) ? Opcode.RETURN_WIDE
                    : (returnType.startsWith("L") || returnType.startsWith("[")) ? Opcode.RETURN_OBJECT : Opcode.RETURN;
            emitter.addInstruction(factory.makeInstruction11x(returnOpcode, register));
        }
    }

    /**
     * The partial registered for the called method, else the bridge built for a constructor of an
     * offspring of a partial class, else null. A constructor's call to a constructor of its own
     * class or its superclass initialises its receiver and gets no offspring bridge.
     */
    public static MethodInfo findMethodInfo(Method caller, MethodReference ref, String sdkName) {
        MethodInfo info = PartialsRegistry.getInstance().findMethod(SignatureUtils.getMethodDescriptor(ref));
        String owner = SignatureUtils.toInternalName(caller.getDefiningClass());
        String target = SignatureUtils.toInternalName(ref.getDefiningClass());
        if (info != null || (caller.getName().equals("<init>")
                && (target.equals(owner) || target.equals(ClassRegistry.getInstance().getSuperName(owner))))) {
            return info;
        }
        return PartialsRegistry.getInstance().findOffspringBridge(ref);
    }

    /**
     * Length in 16-bit code units, the unit of Dalvik branch offsets.
     */
    static int size(List instructions) {
        int units = 0;
        for (Object instruction : instructions) {
            units += ((Instruction) instruction).getCodeUnits();
        }
        return units;
    }

    /**
     * True when the dotted class names are equal or one class extends or implements the other.
     */
    protected static boolean classMatches(String javaName1, String javaName2) {
        return ExclusionList.getInstance().isSubclass(javaName1, javaName2) || ExclusionList.getInstance().isSubclass(javaName2, javaName1);
    }
}
