package belnodor.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;
import belnodor.partials.PackageRegistry;
import belnodor.partials.ViewRegistry;
import belnodor.util.SignatureUtils;

/**
 * Finds the progenies of the SDK packages: the classes of other packages, the app's own included,
 * that extend an SDK's classes. The SDK views that the app uses are marked up their hierarchy.
 */
public class ProgenyDetector {

    public void detect() {
        PackageRegistry registry = PackageRegistry.getInstance();
        for (ClassInfo info : ClassRegistry.getInstance().getClasses().values()) {
            String ownPackage = registry.findPackageName(info.getClassName(), true);
            for (String packageName : sdkHierarchy(info.getSuperName()).keySet()) {
                if (!packageName.equals(ownPackage)) {
                    registry.getPackageClasses(packageName, false).add(info.getClassName());
                }
            }
        }
    }

    /**
     * Each view that ViewRegistry holds marks the SDK packages of its classes and superclasses
     * with the class of theirs that it is or extends.
     */
    public static void markUsedViewsHierarchy() {
        for (String view : ViewRegistry.getInstance().getViews()) {
            for (Map.Entry<String, String> sdk : sdkHierarchy(view).entrySet()) {
                PackageRegistry.getInstance().getPackage(sdk.getKey()).setViewName(sdk.getValue());
            }
        }
    }

    /**
     * The SDK packages of a class and of its superclasses in ClassRegistry, each with the first
     * class of it on the way up (dotted name).
     */
    static Map<String, String> sdkHierarchy(String className) {
        Map<String, String> packages = new LinkedHashMap<>();
        ClassRegistry classes = ClassRegistry.getInstance();
        for (ClassInfo info = className == null ? null : classes.getClassByDotName(className); info != null;
                info = classes.findClass(info.getSuperName())) {
            String packageName = PackageRegistry.getInstance().findPackageName(info.getClassName(), true);
            if (!packageName.isEmpty()) {
                packages.putIfAbsent(packageName, SignatureUtils.toJavaName(info.getClassName()));
            }
        }
        return packages;
    }
}
