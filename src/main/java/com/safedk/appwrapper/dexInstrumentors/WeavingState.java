package com.safedk.appwrapper.dexInstrumentors;

/**
 * State of the weaving of a run. The weaving log is reset on its own, so reset has nothing left
 * to clear.
 */
public final class WeavingState {
    private WeavingState() {
    }

    public static void reset() {
    }
}
