/*
 * Finds cross-package links between SDK classes. For each class whose package PackageRegistry
 * matches, it gathers the interfaces, the superclass and the defining classes of every call. Each
 * gathered type in a different matched package becomes a DependencyRef on the class's package.
 * Both sides are also passed to AppWrapperProcessor.propagateSdkVisibility. Classes of no matched
 * package, the app's own included, add nothing.
 */
package belnodor.analyzers;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.reference.MethodReference;

import com.safedk.appwrapper.AppWrapperProcessor;

import belnodor.analysis.SdkAnalyzer;
import belnodor.analysis.SdkExtractor;
import belnodor.partials.ClassFileSet;
import belnodor.partials.DependencyRef;
import belnodor.partials.PackageRegistry;
import belnodor.util.SignatureUtils;

/**
 * Relates the SDK packages: each class of another SDK that a package's class extends, implements
 * or calls becomes a dependency of that package, and its package is propagated as a dependent.
 */
public class DefaultSdkAnalyzer implements SdkAnalyzer {

    @Override
    public void analyze(ClassFileSet classFiles) throws IOException {
        PackageRegistry registry = PackageRegistry.getInstance();
        for (Object file : classFiles) {
            for (ClassDef cls : SdkExtractor.readClasses(file)) {
                // An empty name means the class belongs to no matched package, so none of its
                // references count.
                String packageName = registry.findPackageName(cls.getType(), true);
                if (packageName.isEmpty()) {
                    continue;
                }
                // The set keeps each referenced type once per class, in the order interfaces,
                // superclass, called classes; ten calls into one class give one dependency.
                Set<String> types = new LinkedHashSet<>(cls.getInterfaces());
                // Classes without a superclass skip that entry.
                if (cls.getSuperclass() != null) {
                    types.add(cls.getSuperclass());
                }
                for (MethodReference called : SdkExtractor.calledMethods(cls)) {
                    types.add(called.getDefiningClass());
                }
                for (String type : types) {
                    String otherPackage = registry.findPackageName(type, true);
                    // References within the same package, or to types of no matched package, are
                    // not dependencies.
                    if (!otherPackage.isEmpty() && !otherPackage.equals(packageName)) {
                        String otherClass = SignatureUtils.toInternalName(type);
                        registry.getPackage(packageName).getDependencies().add(new DependencyRef(otherClass));
                        AppWrapperProcessor.propagateSdkVisibility(packageName, SignatureUtils.toInternalName(cls.getType()),
                                otherPackage, otherClass);
                    }
                }
            }
        }
    }
}
