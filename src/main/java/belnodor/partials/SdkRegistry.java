package belnodor.partials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instrumenter's view of the SDK packages: the packages present in the app's class files (from
 * PackageRegistry) and the SDK calls recorded for each of them.
 */
public final class SdkRegistry {
    private static SdkRegistry instance;
    private final Map<String, List<SdkCall>> sdkCalls = new HashMap<>();

    public static SdkRegistry getInstance() {
        if (instance == null) {
            instance = new SdkRegistry();
        }
        return instance;
    }

    public Iterable<String> getEnabledPackages() {
        return PackageRegistry.getInstance().getPackageNames();
    }

    public void addSdkCall(String sdkName, SdkCall call) {
        sdkCalls.computeIfAbsent(sdkName, k -> new ArrayList<>()).add(call);
    }

    /**
     * The SDK package of a class present in the app (slash, dotted or descriptor name), else "".
     * Without SDK detection, no package is registered and the naming rule alone answers.
     */
    public String getSdkName(String className) {
        PackageRegistry registry = PackageRegistry.getInstance();
        return registry.findPackageName(className, registry.isDetected());
    }
}
