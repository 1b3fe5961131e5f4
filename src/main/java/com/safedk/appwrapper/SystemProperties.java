package com.safedk.appwrapper;

import java.util.Properties;

/**
 * Holds the start's -Dname=value input properties; the report writes them under
 * build_info.input_properties.
 */
public final class SystemProperties {

    private static Properties instance = new Properties();

    public static Properties getInstance() {
        return instance;
    }

    public static void reset() {
        instance = new Properties();
    }
}
