package belnodor.partials;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The view and fragment classes that the app uses, as the components JSON names them.
 */
public final class ViewRegistry {
    private static final ViewRegistry instance = new ViewRegistry();
    private final Set<String> views = new LinkedHashSet<>();

    public static ViewRegistry getInstance() {
        return instance;
    }

    public void reset() {
        views.clear();
    }

    public void register(String name) {
        views.add(name);
    }

    public Set<String> getViews() {
        return views;
    }
}
