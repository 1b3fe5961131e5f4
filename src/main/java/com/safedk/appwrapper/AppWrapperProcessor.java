package com.safedk.appwrapper;

import com.safedk.appwrapper.dexInstrumentors.DexInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.ExclusionList;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationState;
import com.safedk.appwrapper.dexInstrumentors.WeavingState;
import com.safedk.appwrapper.logging.FileLogger;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import belnodor.analysis.AnalysisHelper;
import belnodor.analysis.AppAnalysis;
import belnodor.analysis.ProgenyDetector;
import belnodor.analysis.SdkAnalyzer;
import belnodor.analysis.SdkExtractor;
import belnodor.analysis.SdkUsageAnalyzer;
import belnodor.analyzers.DefaultSdkAnalyzer;
import belnodor.analyzers.DefaultUsageAnalyzer;
import belnodor.util.SignatureUtils;
import belnodor.mapping.MappingLoader;
import belnodor.mapping.MappingTable;
import belnodor.mapping.MethodMap;
import belnodor.partials.ClassFileSet;
import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;
import belnodor.partials.DependencyRef;
import belnodor.partials.DexReferenceCollector;
import belnodor.partials.IndexedName;
import belnodor.partials.LifecycleMethods;
import belnodor.partials.MethodRegistry;
import belnodor.partials.MethodUsage;
import belnodor.partials.OtherSdkRegistry;
import belnodor.partials.PackageInfo;
import belnodor.partials.PackageRegistry;
import belnodor.partials.PartialsRegistry;
import belnodor.partials.ViewRegistry;

/**
 * Drives one wrapper run: it analyzes SDKs, instruments and writes the report. Its logger and
 * file-name pattern are static, so they are shared by every instance in the JVM.
 */
public class AppWrapperProcessor {

    private boolean analysisEnabled = true;
    private boolean instrumentationEnabled = true;
    private boolean sdkDetectionEnabled = true;
    private boolean wrapperEnabled = true;
    private boolean manifestParsingEnabled = false;
    private boolean debugLoggingEnabled = false;
    private boolean instrumentAll = false;
    private String outputPrefix;

    private String outputSuffix;

    /**
     * Copies every entry of the listed jars into one jar. The list is split into a HashSet, so a
     * repeated path is read once and jars are not read in list order. When two jars hold the same
     * entry name, the copy from the jar read first is kept.
     */
    static void mergeJars(String list, String outputPath) throws IOException {
        Set<String> sourceJars = new HashSet<>(Arrays.asList(list.split(File.pathSeparator)));

        JarOutputStream jout = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputPath);
            jout = new JarOutputStream(fos);

            for (String sourceJar : sourceJars) {
                FileInputStream fis = new FileInputStream(sourceJar);
                JarInputStream jin = new JarInputStream(fis);
                JarEntry jarEntry;

                // One 1 KB buffer per source jar, reused for all of that jar's entries.
                byte buffer[] = new byte[1024];
                int bytesRead;
                try {
                    while ((jarEntry = jin.getNextJarEntry()) != null) {
                        try {
                            jout.putNextEntry(jarEntry);
                        } catch (ZipException e) {
                            // JarOutputStream rejects a repeated entry name with this message.
                            // Skipping the entry here also skips its bytes, because
                            // getNextJarEntry moves past the unread data.
                            if (e.getMessage().contains("duplicate entry")) {
                                continue;
                            } else {
                                throw e;
                            }
                        }
                        // Reads only the current entry, until -1 marks its end.
                        while ((bytesRead = jin.read(buffer, 0, buffer.length)) != -1)
                            jout.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The source streams are closed even when a copy fails. The output jar stays
                    // open for the next source jar.
                    jin.close();
                    fis.close();
                }
            }

        } finally {
            // Closing the jar stream writes the zip central directory. Without it the output is
            // not a readable jar.
            if(jout != null) {
                jout.close();
            }
            if(fos != null) {
                fos.close();
            }

        }
    }

    /**
     * Deletes files in one directory, with no recursion, whose whole name matches regex. The
     * pattern goes into a static field that PatternFileFilter reads, so the most recent call's
     * pattern is the one in effect. A file that cannot be deleted is left in place and no error is
     * given.
     */
    public static void deleteMatchingFiles(String directoryStr, String regex) {
        fileNamePattern = regex;
        File directory = new File(directoryStr);
        File[] filesToDelete = directory.listFiles(new PatternFileFilter());
        // listFiles returns null when the path is not a directory or cannot be read.
        if (filesToDelete == null) {
            return;
        }
        for (File file : filesToDelete) {
            file.delete();
        }
    }

    // pattern read by PatternFileFilter
    static String fileNamePattern;
    /**
     * Resets every registry singleton and the static logger, so a new processor starts with no
     * state left from an earlier run in the same JVM. The logger stays null until execute sets it.
     */
    AppWrapperProcessor() {
        PackageRegistry.reset();
        ClassRegistry.resetInstance();
        MethodRegistry.reset();
        LifecycleMethods.resetInstance();
        PartialsRegistry.reset();
        WeavingState.reset();
        AppAnalysis.reset();
        InstrumentationState.reset();
        ExclusionList.reset();
        logger = null;
        InstrumentationLog.reset();
        SystemProperties.reset();
        DexReferenceCollector.reset();
        ViewRegistry.getInstance().reset();
        AnalysisState.reset();
        OtherSdkRegistry.reset();
        FileLogger.reset();

    }

    void disableAnalysis() {
        analysisEnabled = false;
    }

    void disableInstrumentation() {
        instrumentationEnabled = false;
    }

    void disableSdkDetection() {
        sdkDetectionEnabled = false;
    }

    void enableFullInstrumentation() {
        instrumentAll = true;
    }

    void setOutputNames(String prefix, String suffix) {
        outputPrefix = prefix;
        outputSuffix = suffix;
    }

    void disableWrapper() {
        wrapperEnabled = false;
    }

    void enableManifestParsing() {
        manifestParsingEnabled = true;
    }

    void enableDebugLogging() {
        debugLoggingEnabled = true;
    }

    /**
     * Order matters: the logger, app package, mapping and exclusion list are set before any
     * analysis. Then either the manifest JSON is read or the app is configured. After that come
     * SDK analysis, unused marking, app analysis, instrumentation and the report.
     */
    void execute(List<String> classFiles, String exclusionListPath, String pathToMergedDex,
                 List<String> jarFiles, String packageName, String mappingFilePath,
                 boolean systemInputs, String excludePattern, boolean runSdkIndexing,
                 boolean debug, boolean logErrors, String binariesDir, boolean instrumentSources,
                 IWrapperLoggable logger) {

        // Set first, because every later step logs through this static field.
        AppWrapperProcessor.logger = logger;
        if (packageName != null) {
            PackageRegistry.getInstance().setAppPackage(packageName, binariesDir);
        }

        if (mappingFilePath != null) {
            MappingLoader.load(mappingFilePath);
        }

        if (exclusionListPath != null) {
            ExclusionList.getInstance().load(exclusionListPath);
        }

        // If the debug log file cannot be opened, file logging is switched off and the run goes
        // on.
        if (debugLoggingEnabled) {
            FileLogger fileLogger = FileLogger.getInstance();
            fileLogger.setEnabled(true);
            try {
                fileLogger.open();
            } catch (FileNotFoundException e) {
                fileLogger.setEnabled(false);
                e.printStackTrace();
            }

        }
        AppAnalysis app = AppAnalysis.getInstance();
        // In this mode jarFiles must not be empty. Its first element is read as a JSON file of
        // component names, not as a jar, and app.configure is never called.
        if (this.manifestParsingEnabled) {
            String componentsPath = jarFiles.get(0);
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(new File(componentsPath));
                JsonParser parser = new JsonParser();
                JsonObject components = (JsonObject) parser.parse(fileReader);
                JsonArray jsonArray = components.getAsJsonArray("activities");
                // findPackageName returns an empty string when a name belongs to no known package.
                // Such names are not recorded.
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setActivity(true);
                        PackageRegistry.getInstance().getPackage(sdkPackage).setActivityName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
                jsonArray = components.getAsJsonArray("services");
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setService(true);
                        PackageRegistry.getInstance().getPackage(sdkPackage).setServiceName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
                jsonArray = components.getAsJsonArray("receivers");
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setReceiver(true);
                        PackageRegistry.getInstance().getPackage(sdkPackage).setReceiverName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
                jsonArray = components.getAsJsonArray("providers");
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    // Unlike the other component kinds, providers are registered with
                    // AnalysisHelper even when no package matches.
                    AnalysisHelper.registerProvider(name);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setProvider(true);
                        PackageRegistry.getInstance().getPackage(sdkPackage).setProviderName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
                jsonArray = components.getAsJsonArray("views");
                // Views and fragments are handled the same way: both go to ViewRegistry and both
                // set the package's view name.
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    ViewRegistry.getInstance().register(name);
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setViewName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
                jsonArray = components.getAsJsonArray("fragments");
                for (int i = 0; i < jsonArray.size(); i++) {
                    String name = jsonArray.get(i).getAsString();
                    ViewRegistry.getInstance().register(name);
                    String sdkPackage = PackageRegistry.getInstance().findPackageName(name, false);
                    if (!sdkPackage.isEmpty()) {
                        PackageRegistry.getInstance().getPackage(sdkPackage).setViewName(name);
                        FileLogger.getInstance().record(sdkPackage, name);
                    }
                }
            } catch (FileNotFoundException e) {
                logException(e);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        logException(e);
                    }
                }
            }

        }
        else {
            // The third argument is true only when both SDK detection and instrumentation are off.
            app.configure(jarFiles, pathToMergedDex, !sdkDetectionEnabled && !instrumentationEnabled,
                    outputPrefix, outputSuffix);
            app.setFullAnalysis(systemInputs);

        }

        // Must run before runSdkAnalysis, which calls AnalysisHelper.finish.
        AnalysisHelper.prepare();
        if (sdkDetectionEnabled) {
            runSdkAnalysis(classFiles, app.getStatePath(), systemInputs);
        }

        // Unused packages are marked only in detection-only runs. In instrumenting runs the flags
        // set by the earlier steps are kept.
        if (sdkDetectionEnabled && !instrumentationEnabled) {
            markUnusedPackages();
            logger.debug(PackageRegistry.getInstance().toString());
        }

        if (analysisEnabled) {
            app.computeMinSdk();
            app.computePermissions();
            app.computeFeatures();
            app.computeVersions();
            app.computeDexReferences();
        }

        if (instrumentationEnabled) {
            DexInstrumenter instrumentor=new DexInstrumenter(systemInputs, excludePattern,
                    debug, logErrors, instrumentAll, instrumentSources);
            long start = System.currentTimeMillis();
            instrumentor.instrument(classFiles);
            logger.info("\nInstrumentation took " + (System.currentTimeMillis() - start) + " ms\n");
        }

        if (sdkDetectionEnabled || instrumentationEnabled) {
            // Ad usage is checked only when not instrumenting, because the second flag is always
            // the opposite of the first.
            writeReport(instrumentationEnabled, !instrumentationEnabled);
        }
    }

    /**
     * Collects classes, extracts SDKs and detects progenies. Usage and SDK analyzers run only when
     * not instrumenting. An IOException is logged and ends the pass early.
     */
    private void runSdkAnalysis(List<String> classFiles, String dumpRoot, boolean saveState) {

        SdkExtractor sdkExtractor = new SdkExtractor(instrumentationEnabled);
        SdkUsageAnalyzer usageAnalyzer = new DefaultUsageAnalyzer();
        SdkAnalyzer sdkAnalyzer = new DefaultSdkAnalyzer();
        ProgenyDetector progenyDetector = new ProgenyDetector();

        try {
            long startTime;
            List<String> actualClassFiles = new ArrayList<>();

            // the last class file is left out when instrumenting
            int numToSkip = instrumentationEnabled ? 1 : 0;

            for (int i = 0; i < (classFiles.size() - numToSkip); ++i) {
                actualClassFiles.add(classFiles.get(i));
            }

            ClassFileSet classFileSet = sdkExtractor.collectClasses(actualClassFiles);
            startTime = System.currentTimeMillis();
            sdkExtractor.extractSdks(classFileSet);
            logger.debug("\nextractSdksInterface took: " + (System.currentTimeMillis() - startTime) + " ms");

            PackageRegistry.getInstance().setResolved(false);
            startTime = System.currentTimeMillis();
            progenyDetector.detect();
            logger.debug("detectProgenies took: " + (System.currentTimeMillis() - startTime) + " ms");

            AnalysisHelper.finish();

            // The view hierarchy is marked before usage analysis runs.
            if (!instrumentationEnabled) {
                startTime = System.currentTimeMillis();
                ProgenyDetector.markUsedViewsHierarchy();
                logger.debug("MarkUsedViewsHierarchy took: " + (System.currentTimeMillis() - startTime) + " ms");

                startTime = System.currentTimeMillis();
                usageAnalyzer.analyze(classFileSet);
                logger.debug("analyzeSdksUsage took: " + (System.currentTimeMillis() - startTime) + " ms");

                startTime = System.currentTimeMillis();
                sdkAnalyzer.analyze(classFileSet);
                logger.debug("sdk analyzer took: " + (System.currentTimeMillis() - startTime) + " ms\n");
            }

            // Closes the jars opened by collectClasses once all passes are done.
            classFileSet.closeJars();

        } catch (IOException e) {
            logException(e);
        }


    }

    /**
     * Output layout: one int holding the plain byte length, then the data packed into ints and
     * padded to whole 8-byte groups, all written as uppercase hex. For example, 9 bytes need 2
     * groups, so 5 ints, 20 bytes and 40 hex characters. getBytes uses the platform default
     * charset.
     */
    public static String encryptToHex(String data) {
        BlockCipher cipher = new BlockCipher("Zentra_DIRECTORY".getBytes());

        byte[] bytes = data.getBytes();
        // The number of 8-byte groups, rounded up: 8 bytes give 1, 9 bytes give 2, 0 bytes give 0.
        int groupCount = bytes.length / 8 + (bytes.length % 8 == 0 ? 0 : 1);

        // first slot holds the plain length
        int[] blocks = new int[(groupCount << 1) + 1];

        blocks[0] = bytes.length;
        BlockCipher.bytesToInts(bytes, blocks, 1);

        cipher.encrypt(blocks);

        // Every int, the length slot included, is written at 4 bytes each.
        byte[] out = BlockCipher.intsToBytes(blocks, 0, blocks.length << 2);

        StringBuilder builder = new StringBuilder();
        for (byte b : out) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Reverses encryptToHex. The input must be an even-length hex string whose byte count gives an
     * odd number of ints. The asserts check this only when assertions are enabled.
     */
    public static String decryptFromHex(String data) {
        byte[] bytes = new byte[data.length() / 2];
        // Each two hex characters become one byte. An odd-length string throws
        // StringIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < data.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i + 1), 16));
        }

        BlockCipher cipher = new BlockCipher("Zentra_DIRECTORY".getBytes());
        assert (bytes.length % 4 == 0);
        assert (((bytes.length / 4) % 2) == 1);

        int[] blocks = new int[bytes.length / 4];

        BlockCipher.bytesToInts(bytes, blocks, 0);
        cipher.decrypt(blocks);

        // The first int is read as the original byte count, which drops the padding added by
        // encryptToHex.
        byte[] out = BlockCipher.intsToBytes(blocks, 1, blocks[0]);

        return new String(out);
    }

    /**
     * Writes app_output.json to the output directory. The report holds a record for each package,
     * with app data added only when instrumenting.
     */
    static void writeReport(boolean runningInstrumentation, boolean collectAds) {

        MappingTable sdkMapping = new MappingTable();
        for (String packageName : PackageRegistry.getInstance().getPackageNames()) {
            PackageInfo packageInfo = PackageRegistry.getInstance().getPackage(packageName);
            String methodName;
            String name = packageInfo.getName();
            for (MethodUsage usage : packageInfo.getMethods()) {
                methodName = usage.getName();
                if (!sdkMapping.containsKey(name)) {
                    sdkMapping.put(name,new MethodMap());
                }
                if (!sdkMapping.get(name).containsKey(methodName)) {
                    sdkMapping.get(name).put(methodName, new HashSet<String>());
                }
            }
        }

        JsonParser parser = new JsonParser();
        // The method map is serialized and parsed back into a JSON tree, so each package's entry
        // can be replaced below.
        JsonObject methodsJson = (JsonObject) parser.parse(new Gson().toJson(sdkMapping));

        JsonArray listJson;
        JsonObject appJson = new JsonObject();
        JsonObject sdkJson;
        boolean hasLibrary = false;
        for (String packageName : PackageRegistry.getInstance().getPackageNames()) {
            PackageInfo packageInfo = PackageRegistry.getInstance().getPackage(packageName);
            String name = packageInfo.getName();

            sdkJson = methodsJson.getAsJsonObject(name);
            // A package with no method usages gets an empty object.
            if (sdkJson == null) {
                sdkJson = new JsonObject();
            }

            JsonObject current = new JsonObject();

            // An unused package reports an empty static_analysis even when methods were recorded.
            if (packageInfo.isUsed()) {
                current.add("static_analysis", sdkJson);
            } else {
                current.add("static_analysis", new JsonObject());
            }

            current.addProperty("methods_count", packageInfo.getMethodCount());
            current.addProperty("is_sdk_wrapped", true);
            current.addProperty("is_sdk_used", packageInfo.isUsed());
            current.addProperty("version", packageInfo.getVersion());

            JsonObject extra = new JsonObject();
            if (packageInfo.isFabricKit()) {
                extra.addProperty("is_fabric_kit", true);
            }
            if (packageInfo.isLibrary()) {
                hasLibrary = true;
            }
            // The ads package is flagged as not really used only when it has no public classes and
            // no views, and every dependency is AdvertisingIdClient.
            if (collectAds
                           && packageName.equals("com.google.ads")
                           && packageInfo.isUsed()
                           && !packageInfo.hasPublicClasses()
                           && packageInfo.getViews().size() == 0
                           && isOnlyAdvertisingIdUsed(packageInfo)) {
                logger.debug("\nmarking AdMob as not really used (only used for the AdvertisingId);"
                                     + " method count = " + packageInfo.getMethodCount());
                extra.addProperty("is_really_used", false);
            }
            current.add("extra_data", extra);

            listJson = (JsonArray) parser.parse(
                    new Gson().toJson(packageInfo.getDependents()));

            if (listJson.size() > 0) {
                current.add("dependents", listJson);
            }

            methodsJson.remove(name);
            methodsJson.add(name, current);
        }

        JsonObject reportJson = new JsonObject();
        AppAnalysis app = AppAnalysis.getInstance();
        // App name, package name, min SDK, versions, permissions, features and unknown activities
        // are written only in instrumenting runs.
        if (runningInstrumentation) {
            reportJson.addProperty("app_name", app.getAppName());
            reportJson.addProperty("package_name", app.getPackageName());

            // min_sdk is left out when it is 0 or less.
            if (AppAnalysis.getInstance().getMinSdk() > 0) {
                appJson.addProperty("min_sdk", app.getMinSdk());
            }

            Set<IndexedName> versions = AppAnalysis.getInstance().getVersions();
            if (versions.size() > 0) {
                JsonArray versionsArr = new JsonArray();
                for (IndexedName version : versions) {
                    JsonObject versionJson = new JsonObject();
                    versionJson.addProperty("version_code",version.getIndex());
                    versionJson.addProperty("version_name",version.getName());
                    versionsArr.add(versionJson);
                }
                appJson.add("versions", versionsArr);

            }
            listJson = (JsonArray) parser.parse(new Gson().toJson(app.getPermissions()));
            if (listJson.size() > 0) {
                appJson.add("permissions", listJson);
            }

            listJson = (JsonArray) parser.parse(new Gson().toJson(app.getFeatures()));
            if (listJson.size() > 0) {
                appJson.add("features", listJson);
            }

            // Unknown activities are reported only when some package is a library. Known entries
            // from ActivitiesEncoder.ACTIVITIES are dropped, and the key is left out when none
            // remain.
            if (hasLibrary) {
                Set<String> activities = app.getUnknownActivities();
                if (activities.size() > 0) {
                    Set<String> actualActivities = new HashSet<>();
                    for (String activity : activities) {
                        if (!ActivitiesEncoder.ACTIVITIES.contains(activity)) {
                            actualActivities.add(activity);
                        }
                    }
                    if (actualActivities.size() > 0) {
                        listJson = (JsonArray) parser.parse(
                                new Gson().toJson(actualActivities));
                        appJson.add("unknown_activities", listJson);
                    }
                }
            }
        }
        String buildInfo = AppWrapper.getBuildInfo();
        // Both null and empty build info are skipped.
        if (buildInfo != null && !buildInfo.equals(""))  {
            appJson.add("build_info", buildInfoJson(buildInfo));
        }

        Set<String> otherSdks = OtherSdkRegistry.getInstance().getSdks();

        appJson.add("sdks", methodsJson);

        // other_sdks is left out when empty, but dex_references is always written.
        if (otherSdks.size() > 0) {
            appJson.add("other_sdks", parser.parse(
                    new Gson().toJson(otherSdks)));
        }

        appJson.add("dex_references", parser.parse(
                DexReferenceCollector.getInstance().getReferences()));

        reportJson.add("app", appJson);

        String dirPath = AppWrapper.getOutputDirectory();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            dir.mkdir();
        }
        File file = new File(String.format("%s/%s", AppWrapper.getOutputDirectory(),
                                                                    "app_output.json"));
        FileOutputStream out;
        // If the file cannot be opened the failure is logged and no report is written.
        try {
            out = new FileOutputStream(file);
        } catch (final IOException e) {
            AppWrapperProcessor.logException(e);
            return;
        }

        try {
            // Closing the writer also closes out. The second close at the end has no effect on an
            // already-closed FileOutputStream.
            try (OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8")) {
                String json = reportJson.toString();
                writer.write(json, 0, json.length());
            } catch (Throwable t) {
                // a failure while closing the stream here is not reported
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
                throw t;
            }
            out.close();
        } catch (IOException e) {
            AppWrapperProcessor.logException(e);
        }
    }

    /**
     * info must parse as a JSON object. Every system property name and value is added under
     * input_properties.
     */
    static JsonObject buildInfoJson(String info) {
        JsonParser parser = new JsonParser();

        JsonObject buildInfo = (JsonObject) parser.parse(info);

        // the project root is read but its value is not kept
        buildInfo.remove("rootProjectDir").getAsString();
        Set<String> props = SystemProperties.getInstance().stringPropertyNames();
        if (props != null) {
            JsonObject inputs = new JsonObject();

            for (String prop : props) {
                inputs.addProperty(prop, SystemProperties.getInstance().getProperty(prop));
            }
            buildInfo.add("input_properties", inputs);
        }
        return buildInfo;
    }

    /**
     * True when every dependency name starts with the AdvertisingIdClient prefix, which also
     * covers its inner classes. An empty dependency list also gives true.
     */
    static boolean isOnlyAdvertisingIdUsed(PackageInfo info) {
        ArrayList<DependencyRef> refs = info.getDependencies();
        for (DependencyRef ref : refs) {
            if (!ref.getName().startsWith("com/google/android/gms/ads/identifier/AdvertisingIdClient")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The second parameter is used as the output file path. The file is overwritten with one
     * encoded entry per line in UTF-8.
     */
    public static void exportListToFile(String path, String outputPath) throws IOException {
        PrintWriter writer = null;
        try {
            DexFile dexFile = DexFileFactory.loadDexFile(path, Opcodes.forApi(19));
            writer = new PrintWriter(outputPath, "UTF-8");
            for (ClassDef classDef : dexFile.getClasses()) {
                writer.println(SignatureUtils.encode(classDef.getType()));
            }
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Null until execute sets it. logException and the debug calls dereference it, so they must
     * not run before that.
     */
    static IWrapperLoggable logger;

    public static IWrapperLoggable getLogger() {
        return logger;
    }

    public static void logException(Exception e) {
        logger.exception(e);
    }

    /**
     * Nothing is recorded when either package is empty or both are the same. Otherwise
     * otherPackage becomes a dependency of packageName, but only when the class found under
     * className is inner and otherClass is not AdvertisingIdClient.
     */
    public static void propagateSdkVisibility(String packageName, String className, String otherPackage,
                                              String otherClass) {
        if ((otherPackage.isEmpty()) || (packageName.isEmpty()) || otherPackage.equals(packageName)) {
            return;
        }

        ClassInfo classInfo = ClassRegistry.getInstance().findClass(className);
        if (classInfo == null) {
            return;
        }

        if (classInfo.isInner() && !otherClass.startsWith("com/google/android/gms/ads/identifier/AdvertisingIdClient")) {
            PackageRegistry registry = PackageRegistry.getInstance();
            registry.getPackage(packageName).addDependency(registry.getPackage(otherPackage).getName());
        }
    }

    /**
     * A package is marked unused only when it is not already used and has no classes, activities,
     * services, receivers, providers or views. Every other package is set to used, which
     * overwrites earlier flags either way.
     */
    public static void markUnusedPackages() {
        PackageRegistry registry = PackageRegistry.getInstance();
        int classCount;
        for (String name : registry.getPackageNames()) {
            classCount = registry.getPackageClasses(name, false).size();
            if (!PackageRegistry.getInstance().isUsed(name) &&
                    classCount <= 0 &&
                    !(registry.getPackage(name).getActivities().size() > 0) &&
                    !(registry.getPackage(name).getServices().size() > 0) &&
                    !(registry.getPackage(name).getReceivers().size() > 0) &&
                    !(registry.getPackage(name).getProviders().size() > 0) &&
                    !(registry.getPackage(name).getViews().size() > 0)) {
                logger.debug(name + " not used");
                PackageRegistry.getInstance().setUsed(name, false);
            } else {
                PackageRegistry.getInstance().setUsed(name, true);
            }
        }
    }

}
