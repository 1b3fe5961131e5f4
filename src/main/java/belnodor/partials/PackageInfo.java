/*
 * Collects what analysis finds about one SDK package. Its sets are sorted TreeSets and its method
 * usages a TreeMap, so reports list them in name order. The getters hand back the live
 * collections, not copies, so callers such as PackageRegistry.getPackageClasses change this object
 * when they change the result. hasPublicClasses reads ClassRegistry, so it only gives true once
 * those classes are registered there.
 */
package belnodor.partials;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One SDK package found in the app: its classes (slash names) and method count, the classes of
 * other packages that extend them (progenies), the SDK methods that the app's own code calls, its
 * components and views, and the packages and classes of other SDKs that its code depends on.
 */
public class PackageInfo {
    private final String name;
    private final Set<String> classes = new TreeSet<>();
    private final Set<String> progenies = new TreeSet<>();
    private final Map<String, MethodUsage> methods = new TreeMap<>();
    /**
     * The sum of the classMethods values passed to addClass.
     */
    private int methodCount;
    private boolean used;
    /**
     * Starts as "" rather than null, so callers can use it without a null check.
     */
    private String version = "";
    private boolean fabricKit;
    private boolean activity;
    private boolean service;
    private boolean receiver;
    private boolean provider;
    private final Set<String> activities = new TreeSet<>();
    private final Set<String> services = new TreeSet<>();
    private final Set<String> receivers = new TreeSet<>();
    private final Set<String> providers = new TreeSet<>();
    private final Set<String> views = new TreeSet<>();
    private final Set<String> dependents = new TreeSet<>();
    private final ArrayList<DependencyRef> dependencies = new ArrayList<>();

    public PackageInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The class set ignores a duplicate but the count still grows: addClass("a/B", 3) twice leaves
     * one class and a methodCount of 6.
     */
    public void addClass(String className, int classMethods) {
        classes.add(className);
        methodCount += classMethods;
    }

    public Set<String> getClasses() {
        return classes;
    }

    public Set<String> getProgenies() {
        return progenies;
    }

    public int getMethodCount() {
        return methodCount;
    }

    public void addMethod(String methodName) {
        // putIfAbsent keeps the first MethodUsage for a name, so a repeated call adds nothing.
        methods.putIfAbsent(methodName, new MethodUsage(methodName));
    }

    public Iterable<MethodUsage> getMethods() {
        // Values come back in method-name order, because methods is a TreeMap.
        return methods.values();
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isFabricKit() {
        return fabricKit;
    }

    public void setFabricKit(boolean fabricKit) {
        this.fabricKit = fabricKit;
    }

    /**
     * A library package is one whose classes were read from the app's class files.
     */
    public boolean isLibrary() {
        // Becomes true after the first addClass call and stays true, because no method here
        // removes a class.
        return !classes.isEmpty();
    }

    /**
     * Gives false for an empty class set. A class that ClassRegistry does not know (findClass
     * returns null) is skipped rather than counted as public.
     */
    public boolean hasPublicClasses() {
        for (String className : classes) {
            ClassInfo info = ClassRegistry.getInstance().findClass(className);
            if (info != null && info.isPublic()) {
                return true;
            }
        }
        return false;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }

    /**
     * Adds the name to activities whatever the activity flag holds; the flag and the name set are
     * set separately.
     */
    public void setActivityName(String name) {
        activities.add(name);
    }

    public Set<String> getActivities() {
        return activities;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public void setServiceName(String name) {
        services.add(name);
    }

    public Set<String> getServices() {
        return services;
    }

    public void setReceiver(boolean receiver) {
        this.receiver = receiver;
    }

    public void setReceiverName(String name) {
        receivers.add(name);
    }

    public Set<String> getReceivers() {
        return receivers;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public void setProviderName(String name) {
        providers.add(name);
    }

    public Set<String> getProviders() {
        return providers;
    }

    public void setViewName(String name) {
        views.add(name);
    }

    public Set<String> getViews() {
        return views;
    }

    /**
     * Records another SDK package that this package's code depends on.
     */
    public void addDependency(String packageName) {
        // The package name goes into dependents, which getDependents returns; the dependencies
        // list of DependencyRef objects is a separate collection.
        dependents.add(packageName);
    }

    public Set<String> getDependents() {
        return dependents;
    }

    public ArrayList<DependencyRef> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        // Gives, for example, "com.foo.ads used" or "com.foo.ads not used".
        return name + (used ? " used" : " not used");
    }
}
