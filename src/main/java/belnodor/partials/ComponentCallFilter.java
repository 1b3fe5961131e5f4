package belnodor.partials;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which called method names the rewriters check for an Intent or a Uri parameter. The Intent
 * methods are the Context and Activity methods that LifecycleMethods lists; the Uri methods are
 * the Intent setters of the Uri that the intent opens.
 */
public final class ComponentCallFilter {
    private static ComponentCallFilter instance;
    private final Set<String> uriMethods = new HashSet<String>(Arrays.asList("setData", "setDataAndType"));

    public static ComponentCallFilter getInstance() {
        if (instance == null) {
            instance = new ComponentCallFilter();
        }
        return instance;
    }

    public boolean isIntentMethod(String methodName) {
        return LifecycleMethods.getInstance().isHookMethod(methodName);
    }

    public boolean isUriMethod(String methodName) {
        return uriMethods.contains(methodName);
    }
}
