package com.safedk.appwrapper.dexInstrumentors;

import belnodor.partials.MappingRegistry;

/**
 * The classes and used mappings that weaving leaves in a run; reset discards them so the next run
 * starts empty.
 */
public final class WeavingState {
    private WeavingState() {
    }

    public static void reset() {
        InternalBridgeClasses.reset();
        ProxyInterfaceRegistry.reset();
        MappingRegistry.reset();
    }
}
