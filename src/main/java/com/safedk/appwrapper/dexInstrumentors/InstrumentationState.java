package com.safedk.appwrapper.dexInstrumentors;

import belnodor.partials.PartialTracker;

/**
 * The state that execution hooks and the partials scan leave behind in a run; reset clears it for
 * the next run.
 */
public final class InstrumentationState {
    private InstrumentationState() {
    }

    public static void reset() {
        PartialTracker.reset();
        ExcludedClasses.reset();
    }
}
