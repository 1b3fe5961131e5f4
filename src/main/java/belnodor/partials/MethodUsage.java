package belnodor.partials;

/**
 * An SDK method that the app's own code calls, named "<dotted class>.<method name>".
 */
public class MethodUsage {
    private final String name;

    public MethodUsage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
