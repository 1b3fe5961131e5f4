/*
 * Builds one row of the iweaving.csv table: InstrumentationLog.writeWeavingRecord sets the fields
 * and writes toString, after openFiles has written getHeader once.
 */
package com.safedk.appwrapper.dexInstrumentors;

/**
 * Record describing a weaving change to a class.
 */
final class WeavingRecord extends CsvRecord {
    // Fields
    private InstrumentationLog owner;

    String containingClass;
    String containingMethod;
    String sdk;
    WeavingType weavingType;
    String calledClass;
    String calledMember;
    String details;

    /**
     * WeavingRecord constructor
     */
    WeavingRecord(InstrumentationLog owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public final String toString() {
        // weavingType prints through its own toString. A null containingClass or containingMethod
        // prints "null", while a null sdk, calledClass, calledMember or details prints empty, as
        // in recordWeaving rows, which have no called class or member.
        return this.containingClass + "," +
                this.containingMethod + "," +
                nullToEmpty(this.sdk) + "," +
                this.weavingType + "," +
                nullToEmpty(this.calledClass) + "," +
                nullToEmpty(this.calledMember) + "," +
                nullToEmpty(this.details) + System.getProperty("line.separator");
    }

    @Override
    public final String getHeader() {
        return "Containing Class,Containing Method,SDK,Weaving Type,Called Class,Called Method or Field,Details" + System.getProperty("line.separator");
    }
}
