package com.safedk.appwrapper.dexInstrumentors;

import java.util.HashSet;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;

/**
 * The classes of the partials dex that are not processed: disabled bridges and other classes.
 */
public final class ExcludedClasses {
    private static final Set<String> excluded = new HashSet<String>();

    private ExcludedClasses() {
    }

    public static void exclude(ClassDef cls) {
        excluded.add(cls.getType());
    }

    public static void reset() {
        excluded.clear();
    }

    public static boolean isExcluded(String type) {
        return excluded.contains(type);
    }
}
