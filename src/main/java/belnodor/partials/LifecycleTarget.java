package belnodor.partials;

import belnodor.util.SignatureUtils;

/**
 * A class whose lifecycle methods are looked up, kept under its slash name.
 */
public class LifecycleTarget {
    private String className;

    /**
     * The name may be given as a descriptor, a dotted or a slash name.
     */
    public LifecycleTarget(String className) {
        this.className = SignatureUtils.toInternalName(className);
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return SignatureUtils.toJavaName(className);
    }

    public String getDescriptor() {
        return SignatureUtils.toTypeDescriptor(className);
    }
}
