package belnodor.analysis;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.AppWrapperProcessor;

import belnodor.partials.DexReferenceCollector;
import belnodor.partials.IndexedName;
import belnodor.partials.PackageRegistry;

/**
 * The app part of the report: name, package, min SDK, versions, permissions, features and unknown
 * activities, read from the app's AndroidManifest.xml in text form, and the reference counts of
 * the app's merged dex.
 */
public final class AppAnalysis
{
    private static AppAnalysis instance = null;

    private String manifestPath;
    private Document manifest;
    private String pathToMergedDex;
    private String outputPrefix;
    private String outputSuffix;
    private boolean fullAnalysis;

    private int minSdk;
    private final Set<IndexedName> versions = new LinkedHashSet<>();
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Set<String> features = new LinkedHashSet<>();

    public static AppAnalysis getInstance()
    {
        if (instance == null) {
            instance = new AppAnalysis();
        }
        return instance;
    }

    public static void reset()
    {
        instance = null;
    }

    /**
     * The manifest that the compute methods read; null leaves the app part empty.
     */
    public void setManifestPath(String manifestPath)
    {
        this.manifestPath = manifestPath;
        this.manifest = null;
    }

    /**
     * Keeps the merged dex for computeDexReferences and the output names for the instrumented dex
     * files. The jar files and the analysis-only flag are not needed here.
     */
    public void configure(List<String> jarFiles, String pathToMergedDex, boolean analysisOnly,
                          String outputPrefix, String outputSuffix)
    {
        this.pathToMergedDex = pathToMergedDex;
        this.outputPrefix = outputPrefix;
        this.outputSuffix = outputSuffix;
    }

    public void setFullAnalysis(boolean fullAnalysis)
    {
        this.fullAnalysis = fullAnalysis;
    }

    /**
     * Where analysis state is kept: the output directory.
     */
    public String getStatePath()
    {
        return AppWrapper.getOutputDirectory();
    }

    public String getOutputPrefix()
    {
        return outputPrefix;
    }

    public String getOutputSuffix()
    {
        return outputSuffix;
    }

    public void computeMinSdk()
    {
        for (String value : attributes("uses-sdk", "android:minSdkVersion")) {
            minSdk = Integer.parseInt(value);
        }
    }

    public void computePermissions()
    {
        permissions.addAll(attributes("uses-permission", "android:name"));
    }

    public void computeFeatures()
    {
        features.addAll(attributes("uses-feature", "android:name"));
    }

    /**
     * The manifest's versionCode and versionName; nothing when it has no versionCode.
     */
    public void computeVersions()
    {
        for (String code : attributes("manifest", "android:versionCode")) {
            versions.add(new IndexedName(Integer.parseInt(code),
                    manifest().getDocumentElement().getAttribute("android:versionName")));
        }
    }

    /**
     * Adds the method and field reference counts of the merged dex to DexReferenceCollector.
     */
    public void computeDexReferences()
    {
        if (pathToMergedDex == null) {
            return;
        }
        try {
            DexBackedDexFile dex = DexFileFactory.loadDexFile(pathToMergedDex, Opcodes.forApi(19));
            DexReferenceCollector.getInstance().add(new File(pathToMergedDex).getName(),
                    dex.getMethodSection().size(), dex.getFieldSection().size());
        } catch (IOException e) {
            AppWrapperProcessor.logException(e);
        }
    }

    public String getAppName()
    {
        return attributes("application", "android:label").stream().findFirst().orElse(null);
    }

    public String getPackageName()
    {
        return attributes("manifest", "package").stream().findFirst().orElse(null);
    }

    public int getMinSdk()
    {
        return minSdk;
    }

    public Set<IndexedName> getVersions()
    {
        return versions;
    }

    public Set<String> getPermissions()
    {
        return permissions;
    }

    public Set<String> getFeatures()
    {
        return features;
    }

    /**
     * The dotted name of the app's Application class, or null when the manifest names none.
     */
    public String getApplicationClassName()
    {
        return attributes("application", "android:name").stream().findFirst().map(this::className).orElse(null);
    }

    /**
     * Declared activities of a third-party package that is not among the SDK packages found: not
     * the app's own, not the framework's.
     */
    public Set<String> getUnknownActivities()
    {
        Set<String> unknown = new LinkedHashSet<>();
        String packageName = getPackageName();
        PackageRegistry registry = PackageRegistry.getInstance();
        for (String declared : attributes("activity", "android:name")) {
            String name = className(declared);
            if (!name.startsWith(packageName + ".") && !registry.findPackageName(name, false).isEmpty()
                    && registry.findPackageName(name, true).isEmpty()) {
                unknown.add(name);
            }
        }
        return unknown;
    }

    /**
     * A class name as the manifest gives it: names that start with a dot, or have none, are
     * relative to the app's package.
     */
    private String className(String name)
    {
        if (name.startsWith(".") || !name.contains(".")) {
            return getPackageName() + (name.startsWith(".") ? "" : ".") + name;
        }
        return name;
    }

    /**
     * The values of one attribute on every element with the given tag, in document order; none
     * when no manifest was given.
     */
    private Set<String> attributes(String tag, String attribute)
    {
        Set<String> values = new LinkedHashSet<>();
        if (manifest() == null) {
            return values;
        }
        NodeList elements = manifest.getElementsByTagName(tag);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.hasAttribute(attribute)) {
                values.add(element.getAttribute(attribute));
            }
        }
        return values;
    }

    /**
     * Parses the manifest on first use. A manifest that cannot be read is logged and the app part
     * stays empty.
     */
    private Document manifest()
    {
        if (manifest == null && manifestPath != null) {
            try {
                manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(manifestPath));
            } catch (ParserConfigurationException | SAXException | IOException e) {
                AppWrapperProcessor.logException(e);
                manifestPath = null;
            }
        }
        return manifest;
    }
}
