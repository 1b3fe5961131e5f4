package com.safedk.appwrapper.logging;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The debug file log: debug.log in the output directory, one line for each component recorded.
 * Nothing is written unless it is enabled and open.
 */
public final class FileLogger {

    private static FileLogger instance = null;

    private boolean enabled = false;

    private PrintWriter writer = null;

    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Creates or truncates debug.log in the output directory.
     */
    public void open() throws FileNotFoundException {
        writer = new PrintWriter(new FileOutputStream(new File(AppWrapper.getOutputDirectory(), "debug.log")), true);
    }

    public void record(String sdkPackage, String componentName) {
        if (enabled && writer != null) {
            writer.println(sdkPackage + ": " + componentName);
        }
    }
}
