package belnodor.partials;

/**
 * A bridge method registered under a replaced signature, kept so its dependents follow it.
 */
public class SignatureReplacement {
    final String originalSignature;
    final String newSignature;

    public SignatureReplacement(String originalSignature, String newSignature) {
        this.originalSignature = originalSignature;
        this.newSignature = newSignature;
    }
}
