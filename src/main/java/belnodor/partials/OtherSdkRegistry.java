package belnodor.partials;

import java.util.Set;
import java.util.TreeSet;

/**
 * The SDK packages that the app's own code calls but whose classes are not among its class files.
 */
public final class OtherSdkRegistry {
    private static OtherSdkRegistry instance;
    private final Set<String> sdks = new TreeSet<>();

    public static OtherSdkRegistry getInstance() {
        if (instance == null) {
            instance = new OtherSdkRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void add(String sdk) {
        sdks.add(sdk);
    }

    public Set<String> getSdks() {
        return sdks;
    }
}
