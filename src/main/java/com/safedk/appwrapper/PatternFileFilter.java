package com.safedk.appwrapper;

import java.io.File;
import java.io.FilenameFilter;

/**
 * String.matches needs the whole name to match: ".*\\.tmp" matches "a.tmp" but not "a.tmp.bak".
 */
final class PatternFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.matches(AppWrapperProcessor.fileNamePattern);
    }
}
