package com.safedk.appwrapper.dexInstrumentors;

/**
 * The kind of a weaving, written to the Weaving Type column of the weaving log.
 */
public final class WeavingType {
    public static final WeavingType CTOR = new WeavingType("CTOR");
    public static final WeavingType METHOD = new WeavingType("METHOD");
    public static final WeavingType PARAMNOTNULL = new WeavingType("PARAMNOTNULL");
    public static final WeavingType PARTIAL = new WeavingType("PARTIAL");
    public static final WeavingType EXECUTION = new WeavingType("EXECUTION");

    private final String name;

    private WeavingType(String name) {
        this.name = name;
    }

    /**
     * A new value of the same kind whose string form carries the details, e.g. "PARTIAL(Location)".
     */
    public WeavingType withDetails(String details) {
        return new WeavingType(name + "(" + details + ")");
    }

    @Override
    public String toString() {
        return name;
    }
}
