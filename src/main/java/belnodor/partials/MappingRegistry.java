package belnodor.partials;

import java.util.HashSet;
import java.util.Set;

import belnodor.mapping.MappingLoader;

/**
 * The mapped names of the mapping file that MappingLoader reads, and which of them are in use: a
 * mapping is in use once a class with that mapped name is constructed, or always when the file
 * lists it under "always_on".
 */
public final class MappingRegistry {
    private static MappingRegistry instance;
    private final Set<String> used = new HashSet<String>();

    public static MappingRegistry getInstance() {
        if (instance == null) {
            instance = new MappingRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * The mapped name of a class or method name, looked up by the part after the last dot; empty
     * when the file maps none.
     */
    public String getMappedName(String name) {
        String mapped = MappingLoader.mapName(name);
        return mapped == null ? "" : mapped;
    }

    public boolean isMapped(String mappedName, String methodName, String dottedOwner) {
        return used.contains(mappedName) || MappingLoader.getAlwaysOn().contains(mappedName);
    }

    public void setMapped(String mappedName, boolean isUsed) {
        if (isUsed) {
            used.add(mappedName);
        } else {
            used.remove(mappedName);
        }
    }

    /**
     * The log tag for an SDK or method name: its mapped name, else the name itself.
     */
    public String getTag(String name) {
        String mapped = getMappedName(name);
        return mapped.isEmpty() ? name : mapped;
    }
}
