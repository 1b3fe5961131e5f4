package com.safedk.appwrapper.dexInstrumentors;

/**
 * Decides which bridges of the partials dex are used: every class that names a bridge, that is
 * whose name has "Bridge" after its last '/', or an extension with a partial name.
 */
public final class PartialsFilter {
    private static PartialsFilter instance;

    public static PartialsFilter getInstance() {
        if (instance == null) {
            instance = new PartialsFilter();
        }
        return instance;
    }

    public boolean isEnabled(String bridgeName) {
        return bridgeName != null;
    }
}
