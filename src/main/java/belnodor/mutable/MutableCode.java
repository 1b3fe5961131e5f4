package belnodor.mutable;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.MethodImplementation;

/**
 * The editable copy of a method's code that the call-site rewriters patch.
 */
public class MutableCode extends MutableMethodImplementation {
    public MutableCode(MethodImplementation implementation) {
        super(implementation);
    }
}
