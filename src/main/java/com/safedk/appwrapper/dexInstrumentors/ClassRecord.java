/*
 * Builds one row of the iclasses.csv table for a class the instrumenter has seen.
 * InstrumentationLog.recordClass creates a record, sets its fields and calls the inherited
 * writeRecord, which writes toString as UTF-8. openFiles writes getHeader once, through a
 * throwaway record, before any rows, so toString's five columns must stay in the header's order.
 */
package com.safedk.appwrapper.dexInstrumentors;

/**
 * Utility class for logging class records (tabular data for a particular class).
 */
final class ClassRecord extends CsvRecord {
    // Fields
    private InstrumentationLog owner;

    public boolean isOnItemClickListener;
    public boolean isOnClickListener;
    public boolean isOnTouchListener;
    public boolean isOnLongClickListener;

    String name;
    String superName;
    String sdk;
    /**
     * These type flags and isOnClickListener and isOnTouchListener share the single ClassType
     * column; toString checks them in the order listed here, skipping isAppClass, and the first
     * true one wins.
     */
    boolean isActivity;
    boolean isLauncherActivity;
    boolean isService;
    boolean isReceiver;
    boolean isView;
    boolean isWebView;
    boolean isWebViewClient;
    /**
     * Not part of ClassType; it is written alone as the last column, as the text true or false.
     */
    boolean isAppClass;
    boolean isProvider;
    boolean isFragment;
    boolean isActivityLifecycleCallbacks;

    ClassRecord(InstrumentationLog owner) {
        super(owner);
        // The record keeps its own copy of the owner because the base class field is private.
        this.owner = owner;
    }

    @Override
    public final String toString() {
        // A null name prints as "null", while a null superName or sdk prints as empty. Example:
        // with isView and isWebView both true the ClassType is "View"; with no type flag true it
        // is empty, so name "A", no super, no sdk and isAppClass false give "A,,,,false".
        return this.name + "," +
                nullToEmpty(this.superName) + "," +
                nullToEmpty(this.sdk) + "," +
                (this.isActivity ? "Activity" :
                        (this.isLauncherActivity ? "LauncherActivity" :
                                (this.isService ? "Service" :
                                        (this.isReceiver ? "Receiver" :
                                                (this.isView ? "View" :
                                                        (this.isWebView ? "WebView" :
                                                                (this.isWebViewClient ? "WebViewClient" :
                                                                        (this.isProvider ? "Provider" :
                                                                                (this.isFragment ? "Fragment" :
                                                                                        (this.isActivityLifecycleCallbacks ? "ActivityLifecycleCallbacks" :
                                                                                                (this.isOnClickListener ? "isOnClickListener" :
                                                                                                        (this.isOnTouchListener ? "isOnTouchListener" : "")
                                                                                                )
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                ) + "," +
                this.isAppClass + System.getProperty("line.separator");
    }

    @Override
    public final String getHeader() {
        // Must list the columns in toString's order and end with the same line separator.
        return "Name,Supername,SDK,ClassType,IsAppClass" + System.getProperty("line.separator");
    }
}
