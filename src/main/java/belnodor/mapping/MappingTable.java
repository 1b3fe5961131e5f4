package belnodor.mapping;

import java.util.HashMap;

/**
 * The report's method map: for each SDK package, its MethodMap.
 */
public class MappingTable extends HashMap<String, MethodMap> {
    private static final long serialVersionUID = 1L;
}
