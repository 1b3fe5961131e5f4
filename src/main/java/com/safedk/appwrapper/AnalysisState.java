package com.safedk.appwrapper;

/**
 * State of an analysis run. It holds nothing that outlives a run, so reset has nothing to clear.
 */
public final class AnalysisState {

    public static void reset() {
    }
}
