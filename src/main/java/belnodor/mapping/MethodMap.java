package belnodor.mapping;

import java.util.HashMap;
import java.util.Set;

/**
 * The called methods of one SDK package, each with its set of names.
 */
public class MethodMap extends HashMap<String, Set<String>> {
    private static final long serialVersionUID = 1L;
}
