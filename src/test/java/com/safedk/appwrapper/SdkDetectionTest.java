/*
 * Runs the wrapper without instrumentation on a dex assembled from the test smali, or on a jar
 * wrapping that dex, and checks the sdks section of the JSON report it writes. The detect helper
 * drives the command-line entry point, while the last test calls the processor directly with a
 * logger that collects exceptions. Each run writes into a fresh temporary folder.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.appwrapper.logging.IWrapperLoggable;

public class SdkDetectionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Fails unless the run exits with 0, then reads app_output.json from that folder as UTF-8 and
     * returns its app.sdks object.
     */
    private JsonObject detect(String classFile) throws Exception {
        String out = temp.newFolder().getPath();
        assertEquals(0, AppWrapper.run(new String[] {"--output", out, "--no-instrumentation", "--package", "com.example.app", classFile}));
        return JsonParser.parseString(new String(Files.readAllBytes(new File(out, "app_output.json").toPath()), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("app").getAsJsonObject("sdks");
    }

    private File appDex() throws Exception {
        return TestDex.assembleFiles(temp.newFile("app.dex"), Collections.singletonList("src/test/resources/app"));
    }

    @Test
    public void reportsCalledMethodsUseAndDependents() throws Exception {
        JsonObject sdks = detect(appDex().getPath());
        // Exactly these two packages are reported, in this order.
        assertEquals("[com.sdka.ads, com.sdkb.track]", sdks.keySet().toString());
        JsonObject ads = sdks.getAsJsonObject("com.sdka.ads");
        assertTrue(ads.get("is_sdk_used").getAsBoolean());
        // The called SDK method appears under its full name, mapped to an empty list.
        assertEquals("{\"com.sdka.ads.AdManager.show\":[]}", ads.get("static_analysis").toString());
        assertEquals(12, ads.get("methods_count").getAsInt());
        JsonObject track = sdks.getAsJsonObject("com.sdkb.track");
        assertFalse(track.get("is_sdk_used").getAsBoolean());
        // The unused package still lists com.sdka.ads as a dependent; a package with no dependents
        // has no such key at all.
        assertEquals("[\"com.sdka.ads\"]", track.get("dependents").toString());
        assertFalse(ads.has("dependents"));
    }

    @Test
    public void readsDexEntriesAndVersionOfJar() throws Exception {
        File jar = temp.newFile("app.jar");
        // The jar holds the same dex as classes.dex plus a Maven pom.properties entry, so
        // detection must read dex entries inside the archive.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(Files.readAllBytes(appDex().toPath()));
            out.putNextEntry(new ZipEntry("META-INF/maven/com.sdka/ads/pom.properties"));
            out.write("version=2.5.1\n".getBytes("UTF-8"));
        }
        JsonObject sdks = detect(jar.getPath());
        assertEquals("{\"com.sdka.ads.AdManager.show\":[]}", sdks.getAsJsonObject("com.sdka.ads").get("static_analysis").toString());
        // The pom.properties version is expected on the com.sdkb.track entry.
        assertEquals("2.5.1", sdks.getAsJsonObject("com.sdkb.track").get("version").getAsString());
    }

    @Test
    public void missingInputIsLoggedAndReportStillWritten() throws Exception {
        List<Exception> logged = new ArrayList<>();
        // This static field is set because the call below skips the command line; it stays set for
        // later tests in the same JVM.
        AppWrapper.outputDirectory = temp.getRoot().getPath();
        AppWrapperProcessor processor = new AppWrapperProcessor();
        processor.disableInstrumentation();
        // The path does not exist; the failure is expected through the logger's exception method
        // rather than as a throw.
        processor.execute(Collections.singletonList(new File(temp.getRoot(), "missing.dex").getPath()), null, null,
                new ArrayList<>(), "com.example.app", null, false, null, false, false, false, null, false, new IWrapperLoggable() {
                    public void debug(String message) {
                    }

                    public void info(String message) {
                    }

                    public void warn(String message) {
                    }

                    public void exception(Exception e) {
                        logged.add(e);
                    }
                });
        assertTrue(logged.get(0).getMessage().contains("missing.dex"));
        assertTrue(new File(temp.getRoot(), "app_output.json").isFile());
    }
}
