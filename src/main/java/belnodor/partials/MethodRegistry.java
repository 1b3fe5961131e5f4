/*
 * Keeps full method signatures in a lazily created singleton: add records one, and contains
 * matches only the exact string, return type included. reset drops the instance, so the next
 * getInstance starts empty.
 */
package belnodor.partials;

import java.util.HashSet;
import java.util.Set;

/**
 * The full signatures ("Lowner;->name(params)ret") of every method read from the app's class files.
 */
public final class MethodRegistry {
    private static MethodRegistry instance;
    /**
     * A set, so adding a signature twice keeps one copy.
     */
    private final Set<String> signatures = new HashSet<>();

    public static MethodRegistry getInstance() {
        if (instance == null) {
            instance = new MethodRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void add(String signature) {
        signatures.add(signature);
    }

    public boolean contains(String signature) {
        return signatures.contains(signature);
    }
}
