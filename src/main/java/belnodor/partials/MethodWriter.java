package belnodor.partials;

/**
 * The values of a bridge method's SafeDKMethodWriter annotation.
 */
public class MethodWriter {
    public String methodName;
    public String returnType;
    public String callMethod;
    public String className;
}
