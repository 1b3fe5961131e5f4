package belnodor.partials;

/**
 * A call from an SDK to a bridged method or field, recorded under the bridge name that covers it.
 */
public class SdkCall {
    private final String calledClass;
    private final String member;
    private final String descriptor;
    private final String callerSdk;
    private final String bridgeName;

    /**
     * @param descriptor: "(params)ret" of a called method, empty for a field.
     */
    public SdkCall(String calledClass, String member, String descriptor, String callerSdk, String bridgeName) {
        this.calledClass = calledClass;
        this.member = member;
        this.descriptor = descriptor;
        this.callerSdk = callerSdk;
        this.bridgeName = bridgeName;
    }
}
