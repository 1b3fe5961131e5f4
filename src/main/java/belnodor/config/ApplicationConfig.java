package belnodor.config;

import belnodor.analysis.AppAnalysis;

/**
 * The app's Application class as the manifest names it. The config is disabled when the run knows
 * no such class.
 */
public final class ApplicationConfig
{

    private static ApplicationConfig instance;

    private ApplicationConfig()
    {
    }

    public static ApplicationConfig getInstance()
    {
        if(instance == null)
        {
            instance = new ApplicationConfig();
        }
        return instance;
    }

    public final boolean isDisabled()
    {
        String className = getApplicationClassName();
        return className == null || className.isEmpty();
    }

    /**
     * Dotted name, e.g. "com.example.App".
     */
    public final String getApplicationClassName()
    {
        return AppAnalysis.getInstance().getApplicationClassName();
    }
}
