package belnodor.references;

import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * The string constant that the hooks load.
 */
public class StringReference extends ImmutableStringReference {
    public StringReference(String string) {
        super(string);
    }
}
