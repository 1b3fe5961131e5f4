package belnodor.refs;

import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

/**
 * The method reference that the rewriters put on the calls they patch.
 */
public class MethodRef extends ImmutableMethodReference {
    public MethodRef(String definingClass, String name, Iterable<? extends CharSequence> parameters, String returnType) {
        super(definingClass, name, parameters, returnType);
    }
}
