package belnodor.registers;

import java.util.TreeSet;

/**
 * The registers that a hook keeps for its own use.
 */
public class RegisterSet extends TreeSet<Integer> {
    private static final long serialVersionUID = 1L;
}
