package belnodor.partials;

import org.jf.dexlib2.iface.Method;

/**
 * One method of a registered class: its name, its "(params)ret" descriptor and, when kept, the
 * method itself. Trusted methods are those that other classes may call (public or protected).
 */
public class MethodEntry {
    private final String name;
    private final String descriptor;
    private final Method method;
    private final boolean indexed;
    private final boolean trusted;

    public MethodEntry(String name, String descriptor, Method method, boolean indexed, boolean trusted) {
        this.name = name;
        this.descriptor = descriptor;
        this.method = method;
        this.indexed = indexed;
        this.trusted = trusted;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isTrusted() {
        return trusted;
    }
}
