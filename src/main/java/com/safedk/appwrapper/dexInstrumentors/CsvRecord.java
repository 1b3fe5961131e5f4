package com.safedk.appwrapper.dexInstrumentors;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base class for InstrumentationLog records. CsvRecord subclasses know their own
 * field formatting and how to write themselves to a file. I/O errors on writing are ignored.
 */
abstract class CsvRecord {
    // Fields.
    private InstrumentationLog owner;

    /**
     * CsvRecord constructor
     */
    CsvRecord(InstrumentationLog owner) {
        this.owner = owner;
    }

    /**
     * Writes a single record to the output stream.
     *
     * @param stream: Output stream to write.
     */
    public final void writeRecord(FileOutputStream stream) {
        try {
            // The explicit UTF-8 keeps output independent of the platform charset. A failed write
            // silently drops the record, while a null stream throws NullPointerException.
            stream.write(toString().getBytes("UTF-8"));
        } catch (IOException ix) {
        }
    }

    /**
     * Write header information, i.e. to begin a new file. The file format depends on the type of log.
     *
     * @param stream: Output stream to write.
     */
    public final void writeHeader(FileOutputStream stream) {
        try {
            // A failed header write is silently dropped, so a file can start with records only.
            stream.write(getHeader().getBytes("UTF-8"));
        } catch (IOException ix) {
        }
    }

    /**
     * Simple string conversion method.
     *
     * @return NOT_NULL string
     */
    @Override
    public abstract String toString();

    /**
     * Returns properly formatted header for the object.
     *
     * @return NO_NULL string
     */
    public abstract String getHeader();

    /**
     * Internal routine converting null to empty string.
     *
     * @param value: string to check.
     */
    protected static String nullToEmpty(String value) {
        return (value == null) ? "" : value;
    }
}
