package belnodor.partials;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily created singleton that records, per SDK, whether its methods were given partial hooks.
 * reset discards it.
 */
public final class PartialTracker {
    private static PartialTracker instance;
    private Map<String, Boolean> trackedSdks = new HashMap<String, Boolean>();

    public static PartialTracker getInstance() {
        if (instance == null) {
            instance = new PartialTracker();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void track(String sdkName, boolean partial) {
        trackedSdks.put(sdkName, partial);
    }
}
