/*
 * Builds the class and package registries from the app's binaries. collectClasses turns paths into
 * a ClassFileSet of Files (names ending in .dex) and JarFiles (everything else). extractSdks walks
 * that set and registers each dex class through registerClass in ClassRegistry and MethodRegistry.
 * It then credits each class to the SDK package PackageRegistry matches, or to the app when the
 * binary is the app's own, and adds jar .class entries and pom versions. readClasses and
 * calledMethods are static so the analyzers can reread the same set, and they accept only File or
 * JarFile elements.
 */
package belnodor.analysis;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.MethodReference;

import belnodor.partials.ClassFileSet;
import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;
import belnodor.partials.MethodEntry;
import belnodor.partials.MethodRegistry;
import belnodor.partials.PackageRegistry;
import belnodor.util.SignatureUtils;

/**
 * Reads the app's class files (dex files, and jars of dex entries or .class files) and registers
 * every class in ClassRegistry and every SDK package found in PackageRegistry. Only an instrumenting
 * run keeps the method objects in the class entries; the analyzers read the files again.
 */
public class SdkExtractor {
    /**
     * Decides whether the entries made by extractSdks keep the Method objects or hold null in
     * their place.
     */
    private final boolean instrumenting;

    public SdkExtractor(boolean instrumenting) {
        this.instrumenting = instrumenting;
    }

    /**
     * Opens the jars; a missing file throws, which ends the analysis pass.
     */
    public ClassFileSet collectClasses(List<String> classFiles) throws IOException {
        ClassFileSet set = new ClassFileSet();
        for (String path : classFiles) {
            File file = new File(path);
            if (!file.isFile()) {
                throw new FileNotFoundException(path);
            }
            // Only the suffix decides; a file that is not a zip fails in the JarFile constructor
            // with an IOException.
            set.add(path.endsWith(".dex") ? file : new JarFile(file));
        }
        return set;
    }

    /**
     * A jar's classes take the version of its META-INF/maven pom.properties; .class entries are
     * counted by name only.
     */
    public void extractSdks(ClassFileSet classFiles) throws IOException {
        PackageRegistry registry = PackageRegistry.getInstance();
        // Set before the first file is read, so it stays set even if a later file throws.
        registry.setDetected(true);
        for (Object file : classFiles) {
            // The classes of an app binary go to addAppClass and contribute the empty package
            // name, which the version step skips.
            boolean own = registry.isAppBinary(file instanceof File ? ((File) file).getPath() : ((JarFile) file).getName());
            Set<String> packages = new HashSet<>();
            // Reset for each file; when a jar holds several pom.properties, the last one in entry
            // order wins.
            String version = "";
            for (ClassDef cls : readClasses(file)) {
                ClassInfo info = registerClass(cls, instrumenting);
                String packageName = addClass(info.getClassName(), info.getMethods().size(), own);
                packages.add(packageName);
                // The superclass name is compared in slash form; app classes and unmatched
                // classes, whose package name is empty, are skipped.
                if (!packageName.isEmpty() && "io/fabric/sdk/android/Kit".equals(info.getSuperName())) {
                    registry.getPackage(packageName).setFabricKit(true);
                }
            }
            // Plain .class entries are not in readClasses' output, so they are counted here by
            // name with zero methods and never reach ClassRegistry.
            if (file instanceof JarFile) {
                JarFile jar = (JarFile) file;
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        // Strips the six characters of ".class", e.g. "com/sdk/ads/Ad.class"
                        // becomes "com/sdk/ads/Ad".
                        packages.add(addClass(name.substring(0, name.length() - 6), 0, own));
                    } else if (name.startsWith("META-INF/maven/") && name.endsWith("/pom.properties")) {
                        Properties pom = new Properties();
                        try (InputStream in = jar.getInputStream(entry)) {
                            pom.load(in);
                        }
                        version = pom.getProperty("version", "");
                    }
                }
            }
            // Every package seen in this file gets the file's version, so a package spread over
            // several files keeps the version of the last versioned one.
            for (String packageName : packages) {
                if (!packageName.isEmpty() && !version.isEmpty()) {
                    registry.getPackage(packageName).setVersion(version);
                }
            }
        }
    }

    /**
     * Returns the matched package, or "" for an app class or a class no package matches; only a
     * matched class is added to its package with its method count.
     */
    private static String addClass(String className, int methodCount, boolean own) {
        PackageRegistry registry = PackageRegistry.getInstance();
        if (own) {
            registry.addAppClass(className);
            return "";
        }
        String packageName = registry.findPackageName(className, false);
        if (!packageName.isEmpty()) {
            registry.getPackage(packageName).addClass(className, methodCount);
        }
        return packageName;
    }

    /**
     * The classes of a dex file, or of the dex entries of a jar.
     */
    public static List<ClassDef> readClasses(Object file) throws IOException {
        List<ClassDef> classes = new ArrayList<>();
        // Anything that is not a File is cast to JarFile, so other element types throw
        // ClassCastException. Dex files are read with API 19 opcodes.
        if (file instanceof File) {
            classes.addAll(DexFileFactory.loadDexFile((File) file, Opcodes.forApi(19)).getClasses());
        } else {
            JarFile jar = (JarFile) file;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.getName().endsWith(".dex")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        // Each dex entry is read fully into memory before parsing; entries not
                        // ending in .dex are ignored.
                        classes.addAll(new DexBackedDexFile(Opcodes.forApi(19), in.readAllBytes()).getClasses());
                    }
                }
            }
        }
        return classes;
    }

    /**
     * The methods that the class's code invokes, array receivers left out.
     */
    public static List<MethodReference> calledMethods(ClassDef cls) {
        List<MethodReference> called = new ArrayList<>();
        for (Method method : cls.getMethods()) {
            // Abstract and native methods have no implementation and contribute nothing.
            if (method.getImplementation() != null) {
                for (Instruction instruction : method.getImplementation().getInstructions()) {
                    MethodReference ref = SignatureUtils.getMethodReference(instruction);
                    // Duplicates are kept: a method invoked three times appears three times.
                    if (ref != null && !ref.getDefiningClass().startsWith("[")) {
                        called.add(ref);
                    }
                }
            }
        }
        return called;
    }

    /**
     * The public overload always keeps the Method objects, whatever the run's flag.
     */
    public static ClassInfo registerClass(ClassDef cls) {
        return registerClass(cls, true);
    }

    /**
     * Registers the class with one entry per method; trusted methods are the public and protected
     * ones.
     */
    private static ClassInfo registerClass(ClassDef cls, boolean keepMethods) {
        Set<String> interfaces = new HashSet<>();
        for (String type : cls.getInterfaces()) {
            interfaces.add(SignatureUtils.toInternalName(type));
        }
        String name = SignatureUtils.toInternalName(cls.getType());
        ClassInfo info = new ClassInfo(name, SignatureUtils.toInternalName(cls.getSuperclass()), interfaces,
                name.contains("$"), cls.getAccessFlags());
        for (Method method : cls.getMethods()) {
            // Bit test on the access flags: a public static method has the PUBLIC bit and gets
            // true; a private or package-private one gets false.
            boolean trusted = (method.getAccessFlags() & (AccessFlags.PUBLIC.getValue() | AccessFlags.PROTECTED.getValue())) != 0;
            info.addMethod(new MethodEntry(method.getName(), SignatureUtils.getDescriptor(method),
                    keepMethods ? method : null, true, trusted));
            // DefaultUsageAnalyzer checks this registry, so only calls to methods declared in the
            // class files are recorded as SDK usage.
            MethodRegistry.getInstance().add(SignatureUtils.getMethodDescriptor(method));
        }
        // Registered only after all method entries are added.
        ClassRegistry.getInstance().register(info);
        return info;
    }
}
