package belnodor.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jf.dexlib2.ReferenceType;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.MethodUtil;
import org.jf.dexlib2.util.ReferenceUtil;

import com.safedk.appwrapper.AppWrapperProcessor;

import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;

/**
 * The one helper for method signatures and class name forms. A full signature is
 * "Lowner;->name(params)ret"; a method key is "name(params)", the same for a method, its reference
 * and any signature of it, whatever its return type.
 */
public class SignatureUtils {

    private static final String[][] PRIMITIVES = {
            {"boolean", "Z"}, {"byte", "B"}, {"char", "C"}, {"short", "S"}, {"int", "I"},
            {"long", "J"}, {"float", "F"}, {"double", "D"}, {"void", "V"}};

    public static String getMethodDescriptor(MethodReference method) {
        return ReferenceUtil.getMethodDescriptor(method);
    }

    public static String buildSignature(String classDescriptor, String name, String[] paramDescriptors, String returnDescriptor) {
        return classDescriptor + "->" + name + "(" + String.join("", paramDescriptors) + ")" + returnDescriptor;
    }

    /**
     * "name(params)ret", without the owner.
     */
    public static String getNameAndDescriptor(MethodReference method) {
        return ReferenceUtil.getMethodDescriptor(method, true);
    }

    public static String getNameAndParams(MethodReference method) {
        return method.getName() + getParameterSignature(method);
    }

    public static String getParameterSignature(MethodReference method) {
        return "(" + String.join("", method.getParameterTypes()) + ")";
    }

    public static String getDescriptor(MethodReference ref) {
        return buildDescriptor(ref.getParameterTypes(), ref.getReturnType());
    }

    public static String buildDescriptor(List<? extends CharSequence> paramTypes, String returnType) {
        return "(" + String.join("", paramTypes) + ")" + returnType;
    }

    /**
     * The name and parameters of a signature, e.g. "La/B;->m(I)V" and "La/B;->m(I)" give "m(I)".
     */
    public static String getMethodKey(String signature) {
        String key = signature.substring(signature.indexOf("->") + 2);
        return key.substring(0, key.indexOf(')') + 1);
    }

    /**
     * A constructor signature without its return type, e.g. "La/B;-><init>(I)".
     */
    public static String getInitKey(String signature) {
        return signature.substring(0, signature.indexOf(')') + 1);
    }

    /**
     * The owner descriptor of a signature, e.g. "La/B;" for "La/B;->m(I)V".
     */
    public static String getClassType(String signature) {
        int end = signature.indexOf("->");
        return end < 0 ? signature : signature.substring(0, end);
    }

    public static String extractClassName(String signature) {
        return toInternalName(getClassType(signature));
    }

    /**
     * "a/b/C" from a descriptor, a dotted or a slash name.
     */
    public static String toInternalName(String name) {
        if (name == null) {
            return null;
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.replace('.', '/');
    }

    /**
     * "a.b.C" from a descriptor or a slash name.
     */
    public static String toJavaName(String name) {
        return toInternalName(name).replace('/', '.');
    }

    /**
     * A type descriptor from a slash, dotted or Java type name such as "int" or "a.B[]"; a
     * descriptor is returned as it is.
     */
    public static String toTypeDescriptor(String name) {
        if (name.endsWith("[]")) {
            return "[" + toTypeDescriptor(name.substring(0, name.length() - 2));
        }
        if (name.startsWith("[") || (name.startsWith("L") && name.endsWith(";"))) {
            return name;
        }
        for (String[] primitive : PRIMITIVES) {
            if (primitive[0].equals(name)) {
                return primitive[1];
            }
        }
        return "L" + toInternalName(name) + ";";
    }

    /**
     * The Java type name of a descriptor, e.g. "int", "a.b.C" or "a.b.C[]".
     */
    public static String toTypeName(String descriptor) {
        if (descriptor.startsWith("[")) {
            return toTypeName(descriptor.substring(1)) + "[]";
        }
        for (String[] primitive : PRIMITIVES) {
            if (primitive[1].equals(descriptor)) {
                return primitive[0];
            }
        }
        return toJavaName(descriptor);
    }

    /**
     * The dotted package of a class, e.g. "com.a" for "Lcom/a/B;"; empty for the default package.
     */
    public static String getPackageName(String descriptor) {
        String name = toJavaName(descriptor);
        return name.substring(0, Math.max(0, name.lastIndexOf('.')));
    }

    public static String[] toTypeArray(Iterable<? extends CharSequence> types) {
        List<String> result = new ArrayList<String>();
        for (CharSequence type : types) {
            result.add(type.toString());
        }
        return result.toArray(new String[0]);
    }

    /**
     * Registers of the parameters, two for long and double, without the receiver.
     */
    public static int getParameterRegisterCount(MethodReference ref) {
        return MethodUtil.getParameterRegisterCount(ref, true);
    }

    /**
     * Registers of the parameters with the receiver of an instance method.
     */
    public static int getMethodParameterRegisterCount(Method method) {
        return MethodUtil.getParameterRegisterCount(method);
    }

    public static String getFieldSignature(FieldReference field) {
        return ReferenceUtil.getFieldDescriptor(field);
    }

    public static boolean isInvoke(Instruction instruction) {
        return instruction.getOpcode().referenceType == ReferenceType.METHOD;
    }

    public static boolean isConstructorCall(Instruction instruction) {
        MethodReference ref = getMethodReference(instruction);
        return ref != null && ref.getName().equals("<init>");
    }

    public static boolean isFieldAccess(Instruction instruction) {
        return instruction.getOpcode().referenceType == ReferenceType.FIELD;
    }

    /**
     * The method an invoke instruction calls, or null for any other instruction.
     */
    public static MethodReference getMethodReference(Instruction instruction) {
        if (instruction instanceof ReferenceInstruction && isInvoke(instruction)) {
            return (MethodReference) ((ReferenceInstruction) instruction).getReference();
        }
        return null;
    }

    /**
     * The registered class of a descriptor, or a new class for it under java.lang.Object.
     */
    public static ClassInfo fromDescriptor(String descriptor) {
        ClassInfo known = ClassRegistry.getInstance().findClass(toInternalName(descriptor));
        if (known != null) {
            return known;
        }
        return new ClassInfo(toInternalName(descriptor), "java/lang/Object", new HashSet(), false, 0);
    }

    public static String encode(String text) {
        return AppWrapperProcessor.encryptToHex(text);
    }
}
