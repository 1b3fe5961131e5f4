package belnodor.partials;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The enabled bridge classes, each with the bridge methods used per calling SDK.
 */
public class BridgeTable extends HashMap<ClassDef, Map<String, Set<Method>>> {
    private static final long serialVersionUID = 1L;

    /**
     * Records the method under the SDK key in the bridge class that declares it, and returns that
     * class; null when no enabled bridge class declares it.
     */
    public ClassDef registerMethod(String sdkKey, Method method) {
        for (Map.Entry<ClassDef, Map<String, Set<Method>>> bridge : entrySet()) {
            if (bridge.getKey().getType().equals(method.getDefiningClass())) {
                bridge.getValue().computeIfAbsent(sdkKey, k -> new HashSet<Method>()).add(method);
                return bridge.getKey();
            }
        }
        return null;
    }
}
