package belnodor.analysis;

import java.io.IOException;

import belnodor.partials.ClassFileSet;

/**
 * A pass over the app's class files that finds what the app's own code uses of the SDK packages.
 */
public interface SdkUsageAnalyzer {
    void analyze(ClassFileSet classFiles) throws IOException;
}
