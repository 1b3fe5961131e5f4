package belnodor.definition;

import java.util.Set;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;

/**
 * A parameter of a method that a rewriter generates.
 */
public class ParameterDefinition extends ImmutableMethodParameter {
    public ParameterDefinition(String type, Set<? extends Annotation> annotations, String name) {
        super(type, annotations, name);
    }
}
