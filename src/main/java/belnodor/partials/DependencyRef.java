package belnodor.partials;

/**
 * A class of another SDK package that a package's code extends, implements or calls (slash name).
 */
public class DependencyRef {
    private final String name;

    public DependencyRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
