package belnodor.wrappers;

/**
 * What a hook is told about the code it wraps: the identifier it reports under, empty for none.
 */
public class Wrapper {
    public String identifier;

    public Wrapper(String identifier) {
        this.identifier = identifier;
    }
}
