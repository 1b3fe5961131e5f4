package belnodor.config;

/**
 * Class names that hooks are aimed at.
 */
public final class TargetNames
{

    /**
     * Slash name of the class whose subclasses have their touches tracked.
     */
    public static String getSubclassTarget()
    {
        return "android/webkit/WebView";
    }
}
