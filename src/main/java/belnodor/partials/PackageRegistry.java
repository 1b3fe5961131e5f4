package belnodor.partials;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.safedk.appwrapper.dexInstrumentors.ExclusionList;

import belnodor.util.SignatureUtils;

/**
 * The SDK packages found in the app, by name. A class belongs to the package made of the first
 * three segments of its name (fewer when its package is shorter), except classes of the app's own
 * package, classes read from the app's binaries dir and framework classes, which belong to none.
 */
public final class PackageRegistry {
    private static final String[] FRAMEWORK_PREFIXES = {"android.", "androidx.", "java.", "javax.", "kotlin.", "dalvik.",
            "org.json.", "org.apache.http.", "org.xmlpull.", "org.w3c.dom.", "org.xml.sax."};
    private static PackageRegistry instance;
    private final Map<String, PackageInfo> packages = new TreeMap<>();
    private final Set<String> appClasses = new HashSet<>();
    private String appPackage;
    private String binariesDir;
    private boolean resolved;
    private boolean detected;

    public static PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void setAppPackage(String packageName, String binariesDir) {
        appPackage = packageName;
        this.binariesDir = binariesDir;
    }

    /**
     * True for a class file under the app's binaries dir: its classes are the app's own code.
     */
    public boolean isAppBinary(String path) {
        return binariesDir != null && new File(path).getAbsolutePath().startsWith(new File(binariesDir).getAbsolutePath() + File.separator);
    }

    public void addAppClass(String className) {
        appClasses.add(SignatureUtils.toJavaName(className));
    }

    /**
     * The SDK package of a class given as a dotted, slash or descriptor name, or "" when it has
     * none. With knownOnly, only a package already registered is given.
     */
    public String findPackageName(String className, boolean knownOnly) {
        String name = SignatureUtils.toJavaName(className);
        int end = name.lastIndexOf('.');
        if (end < 0 || appClasses.contains(name) || (appPackage != null && name.startsWith(appPackage + "."))
                || ExclusionList.getInstance().contains(name)) {
            return "";
        }
        for (String prefix : FRAMEWORK_PREFIXES) {
            if (name.startsWith(prefix)) {
                return "";
            }
        }
        String[] segments = name.substring(0, end).split("\\.");
        String packageName = String.join(".", Arrays.copyOf(segments, Math.min(3, segments.length)));
        return !knownOnly || packages.containsKey(packageName) ? packageName : "";
    }

    /**
     * Creates the package when it is not registered yet.
     */
    public PackageInfo getPackage(String name) {
        return packages.computeIfAbsent(name, PackageInfo::new);
    }

    public Iterable<String> getPackageNames() {
        return packages.keySet();
    }

    /**
     * The package's own classes, or else the classes of other packages that extend them.
     */
    public Set<String> getPackageClasses(String name, boolean own) {
        return own ? getPackage(name).getClasses() : getPackage(name).getProgenies();
    }

    public boolean isUsed(String name) {
        return getPackage(name).isUsed();
    }

    public void setUsed(String name, boolean used) {
        getPackage(name).setUsed(used);
    }

    /**
     * Set when SDK detection registered the packages of the class files.
     */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public boolean isDetected() {
        return detected;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    @Override
    public String toString() {
        return "packages: " + packages.values();
    }
}
