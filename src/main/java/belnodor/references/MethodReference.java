package belnodor.references;

import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

/**
 * The method reference that the hooks build for the calls they inject.
 */
public class MethodReference extends ImmutableMethodReference {
    public MethodReference(String definingClass, String name, Iterable<? extends CharSequence> parameters, String returnType) {
        super(definingClass, name, parameters, returnType);
    }
}
