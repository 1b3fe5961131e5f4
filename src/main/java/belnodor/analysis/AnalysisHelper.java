package belnodor.analysis;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.safedk.appwrapper.AppWrapperProcessor;

import belnodor.partials.PackageInfo;
import belnodor.partials.PackageRegistry;

/**
 * Brackets the SDK analysis. The content providers that the components JSON names are kept until
 * the classes are read; then the SDK packages whose providers they are or extend are marked.
 */
public final class AnalysisHelper {
    private static final Set<String> providers = new LinkedHashSet<>();
    private static long startTime;

    private AnalysisHelper() {
    }

    public static void registerProvider(String providerName) {
        providers.add(providerName);
    }

    public static void prepare() {
        startTime = System.currentTimeMillis();
    }

    public static void finish() {
        for (String provider : providers) {
            for (Map.Entry<String, String> sdk : ProgenyDetector.sdkHierarchy(provider).entrySet()) {
                PackageInfo info = PackageRegistry.getInstance().getPackage(sdk.getKey());
                info.setProvider(true);
                info.setProviderName(sdk.getValue());
            }
        }
        providers.clear();
        AppWrapperProcessor.getLogger().debug("sdk analysis took: " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
