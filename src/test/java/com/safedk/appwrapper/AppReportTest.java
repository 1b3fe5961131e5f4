/*
 * Checks the JSON report that AppWrapperProcessor.writeReport writes as app_output.json into the
 * output directory. One test builds the app section from a manifest through AppAnalysis, and
 * another merges build info with system properties. A third runs execute end to end while
 * debug.log cannot be opened. setUp points the output at a temporary folder, installs a console
 * logger and clears the build info before each test.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belnodor.analysis.AppAnalysis;
import belnodor.partials.PackageRegistry;

public class AppReportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppWrapperProcessor processor;

    @Before
    public void setUp() {
        processor = new AppWrapperProcessor();
        AppWrapperProcessor.logger = new AppWrapper.ConsoleLogger();
        AppWrapper.outputDirectory = folder.getRoot().getPath();
        // Cleared so build info set by one test never shows up in another's report.
        AppWrapper.buildInfo = null;
    }

    /**
     * Reads the report as UTF-8; it fails with an IOException when writeReport produced no file.
     */
    private JsonObject report() throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(
                new File(folder.getRoot(), "app_output.json").toPath()), "UTF-8")).getAsJsonObject();
    }

    @Test
    public void appPartComesFromTheManifest() throws IOException {
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\" android:versionCode=\"7\" android:versionName=\"1.7\">"
                + "<uses-sdk android:minSdkVersion=\"21\"/>"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<uses-feature android:name=\"android.hardware.camera\"/>"
                + "<application android:label=\"Example\"><activity android:name=\".MainActivity\"/>"
                + "<activity android:name=\"com.sdka.ads.AdActivity\"/><activity android:name=\"org.other.ui.Screen\"/>"
                + "</application></manifest>").getBytes("UTF-8"));
        // Registering AdActivity under the SDK package makes that manifest activity known. The
        // relative .MainActivity belongs to the app package, so only org.other.ui.Screen is listed
        // as unknown.
        PackageRegistry.getInstance().getPackage("com.sdka.ads").addClass("com/sdka/ads/AdActivity", 1);
        AppAnalysis app = AppAnalysis.getInstance();
        // The manifest path is set before each compute step, which read it; the report then takes
        // min SDK, permissions, features and versions from AppAnalysis.
        app.setManifestPath(manifest.getPath());
        app.computeMinSdk();
        app.computePermissions();
        app.computeFeatures();
        app.computeVersions();

        AppWrapperProcessor.writeReport(true, false);

        JsonObject report = report();
        assertEquals("Example", report.get("app_name").getAsString());
        assertEquals("com.example.app", report.get("package_name").getAsString());
        JsonObject appJson = report.getAsJsonObject("app");
        assertEquals(21, appJson.get("min_sdk").getAsInt());
        // Versions is an array holding one object that pairs code 7 with name "1.7".
        assertEquals("[{\"version_code\":7,\"version_name\":\"1.7\"}]", appJson.get("versions").toString());
        assertEquals("[\"android.permission.INTERNET\"]", appJson.get("permissions").toString());
        assertEquals("[\"android.hardware.camera\"]", appJson.get("features").toString());
        assertEquals("[\"org.other.ui.Screen\"]", appJson.get("unknown_activities").toString());
    }

    @Test
    public void buildInfoCarriesTheInputProperties() throws IOException {
        // rootProjectDir is absent from the expected build_info while build is kept, and the input
        // system properties are added under input_properties.
        AppWrapper.buildInfo = "{\"rootProjectDir\":\"/home/build\",\"build\":\"42\"}";
        SystemProperties.getInstance().setProperty("channel", "beta");

        AppWrapperProcessor.writeReport(false, true);

        JsonObject buildInfo = report().getAsJsonObject("app").getAsJsonObject("build_info");
        assertEquals("{\"build\":\"42\",\"input_properties\":{\"channel\":\"beta\"}}", buildInfo.toString());
    }

    @Test
    public void runGoesOnWhenTheDebugLogCannotBeOpened() throws IOException {
        // A directory in the place of debug.log makes opening it fail.
        assertTrue(new File(folder.getRoot(), "debug.log").mkdir());
        File dex = TestDex.assembleFiles(folder.newFile("classes.dex"),
                Collections.singletonList("src/test/resources/app"));
        // Debug logging makes execute try to open debug.log, which the directory blocks; the run
        // must still finish and report the fixture's SDK.
        processor.disableInstrumentation();
        processor.enableDebugLogging();

        processor.execute(Collections.singletonList(dex.getPath()), null, null, Collections.emptyList(),
                "com.example.app", null, false, null, false, false, false, null, false,
                new AppWrapper.ConsoleLogger());

        assertTrue(report().getAsJsonObject("app").getAsJsonObject("sdks").has("com.sdka.ads"));
    }
}
