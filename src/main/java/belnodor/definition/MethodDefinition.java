package belnodor.definition;

import java.util.Set;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.immutable.ImmutableMethod;

/**
 * A method that a rewriter generates.
 */
public class MethodDefinition extends ImmutableMethod {
    public MethodDefinition(String definingClass, String name, Iterable<? extends MethodParameter> parameters,
                            String returnType, int accessFlags, Set<? extends Annotation> annotations,
                            MethodImplementation methodImplementation) {
        super(definingClass, name, parameters, returnType, accessFlags, annotations, methodImplementation);
    }
}
