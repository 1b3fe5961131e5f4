package belnodor.analyzers;

import java.io.IOException;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.reference.MethodReference;

import belnodor.analysis.SdkExtractor;
import belnodor.analysis.SdkUsageAnalyzer;
import belnodor.partials.ClassFileSet;
import belnodor.partials.MethodRegistry;
import belnodor.partials.OtherSdkRegistry;
import belnodor.partials.PackageRegistry;
import belnodor.util.SignatureUtils;

/**
 * Records, under each SDK package, the methods of its classes that the app's own code calls
 * ("com.sdk.ads.AdManager.show") and marks the package used. A called SDK package whose classes
 * are not in the class files is recorded as an other SDK.
 */
public class DefaultUsageAnalyzer implements SdkUsageAnalyzer {

    @Override
    public void analyze(ClassFileSet classFiles) throws IOException {
        PackageRegistry registry = PackageRegistry.getInstance();
        for (Object file : classFiles) {
            for (ClassDef cls : SdkExtractor.readClasses(file)) {
                if (!registry.findPackageName(cls.getType(), false).isEmpty()) {
                    continue;
                }
                for (MethodReference called : SdkExtractor.calledMethods(cls)) {
                    String packageName = registry.findPackageName(called.getDefiningClass(), false);
                    if (packageName.isEmpty()) {
                        continue;
                    }
                    if (registry.findPackageName(called.getDefiningClass(), true).isEmpty()) {
                        OtherSdkRegistry.getInstance().add(packageName);
                    } else if (MethodRegistry.getInstance().contains(SignatureUtils.getMethodDescriptor(called))) {
                        registry.getPackage(packageName).addMethod(SignatureUtils.toJavaName(called.getDefiningClass()) + "." + called.getName());
                        registry.setUsed(packageName, true);
                    }
                }
            }
        }
    }
}
