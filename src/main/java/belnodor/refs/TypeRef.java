package belnodor.refs;

import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;

/**
 * The type reference of an instance that a rewriter allocates.
 */
public class TypeRef extends ImmutableTypeReference {
    public TypeRef(String type) {
        super(type);
    }
}
