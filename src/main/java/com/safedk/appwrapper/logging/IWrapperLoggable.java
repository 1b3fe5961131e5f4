package com.safedk.appwrapper.logging;

/**
 * Where a run's messages go; the caller of execute hands it in.
 */
public interface IWrapperLoggable {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void exception(Exception e);
}
