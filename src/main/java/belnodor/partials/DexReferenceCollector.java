package belnodor.partials;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

/**
 * The method and field reference counts of each dex file, written under dex_references.
 */
public final class DexReferenceCollector {
    private static DexReferenceCollector instance;
    private final Map<String, Map<String, Integer>> references = new LinkedHashMap<>();

    public static DexReferenceCollector getInstance() {
        if (instance == null) {
            instance = new DexReferenceCollector();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void add(String dexName, int methodReferences, int fieldReferences) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("method_references", methodReferences);
        counts.put("field_references", fieldReferences);
        references.put(dexName, counts);
    }

    /**
     * JSON text of an object keyed by dex name, e.g.
     * {"classes.dex":{"method_references":12,"field_references":3}}.
     */
    public String getReferences() {
        return new Gson().toJson(references);
    }
}
