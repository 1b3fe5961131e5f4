package belnodor.sdk;

import belnodor.partials.SdkRegistry;

/**
 * Tells SDK classes from the app's own and framework classes.
 */
public final class SdkPackages {
    private SdkPackages() {
    }

    /**
     * True when the class (slash, dotted or descriptor name) belongs to an SDK package of the app.
     */
    public static boolean isSdkPackage(String className) {
        return !SdkRegistry.getInstance().getSdkName(className).isEmpty();
    }
}
