package belnodor.partials;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * The execution bridges of one hooked method: the one run before it and the one run after it,
 * either of which may be null.
 */
public class ExecutionInfo {
    private final Method beforeMethod;
    private final Method afterMethod;
    private final boolean hasName;
    private final String name;
    private final List sdks;

    public ExecutionInfo(Method beforeMethod, Method afterMethod, List sdks) {
        this.beforeMethod = beforeMethod;
        this.afterMethod = afterMethod;
        this.hasName = false;
        this.name = null;
        this.sdks = sdks;
    }

    public ExecutionInfo(Method beforeMethod, Method afterMethod, String name, List sdks) {
        this.beforeMethod = beforeMethod;
        this.afterMethod = afterMethod;
        this.hasName = true;
        this.name = name;
        this.sdks = sdks;
    }

    public Method getBeforeMethod() {
        return beforeMethod;
    }

    public Method getAfterMethod() {
        return afterMethod;
    }

    public boolean hasNameSet() {
        return hasName;
    }

    public String getName() {
        return name;
    }
}
