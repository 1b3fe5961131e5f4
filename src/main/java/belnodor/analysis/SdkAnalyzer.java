package belnodor.analysis;

import java.io.IOException;

import belnodor.partials.ClassFileSet;

/**
 * A pass over the app's class files that relates the SDK packages to each other.
 */
public interface SdkAnalyzer {
    void analyze(ClassFileSet classFiles) throws IOException;
}
