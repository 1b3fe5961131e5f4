package com.safedk.appwrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge signatures to register under another signature, keyed by the original full signature.
 */
public final class SignatureReplacements {
    private static SignatureReplacements instance;
    private final Map<String, String> replacements = new HashMap<String, String>();

    public static SignatureReplacements getInstance() {
        if (instance == null) {
            instance = new SignatureReplacements();
        }
        return instance;
    }

    /**
     * The new signature for the given one, or null when it keeps its own.
     */
    public String getReplacement(String signature) {
        return replacements.get(signature);
    }
}
