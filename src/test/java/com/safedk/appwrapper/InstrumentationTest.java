/*
 * Runs the whole instrumentation through AppWrapperProcessor.execute over smali fixtures and reads
 * the output dex back with dexlib2. The tests check that component methods of SDK classes are
 * hooked by moving the original body into a new method that the new body calls. They also check
 * that SDK call sites are redirected to partial bridges, and that exclusion patterns, full
 * instrumentation and disabled SDK detection change which classes are hooked. Further tests cover
 * multi-dex jars and subclasses of a bridged class. The last class file passed is always the
 * partials dex, and outputs land in out as wrapped_ plus input name plus .out.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.ReferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instrumenting runs through AppWrapperProcessor.execute, as the start runs them, over the app
 * fixture; the output dex is read back with dexlib2.
 */
public class InstrumentationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The uninstrumented app dex of the current test, loaded again as the original for
     * comparisons.
     */
    private File app;
    /**
     * Output folder of the latest execute call, where the wrapped dex files and CSV logs appear.
     */
    private File out;

    /**
     * Instruments the app with the given partials dex last and returns the instrumented app dex.
     */
    private DexFile run(File partials, boolean debug, String excludePattern, boolean instrumentAll) throws IOException {
        // The app and calls fixtures are assembled into one dex, so both sets of classes share one
        // output file.
        app = TestDex.assembleFiles(new File(tmp.getRoot(), "app.dex"),
                Arrays.asList("src/test/resources/app", "src/test/resources/calls"));
        AppWrapperProcessor processor = new AppWrapperProcessor();
        // Full instrumentation also hooks app classes; the test with an exclude pattern sees
        // MainActivity hooked this way.
        if (instrumentAll) {
            processor.enableFullInstrumentation();
        }
        execute(processor, Arrays.asList(app.getPath(), partials.getPath()), debug, excludePattern);
        // Output names are prefix, input file name and suffix: app.dex becomes
        // wrapped_app.dex.out.
        return load(new File(out, "wrapped_app.dex.out"));
    }

    /**
     * Runs the processor over the class files, the last being the partials dex, into a new output
     * folder.
     */
    private void execute(AppWrapperProcessor processor, List<String> classFiles, boolean debug, String excludePattern) {
        // Every execute in a test uses the same out folder; mkdir simply returns false when it
        // already exists.
        out = new File(tmp.getRoot(), "out");
        out.mkdir();
        AppWrapper.outputDirectory = out.getPath();
        processor.setOutputNames("wrapped_", ".out");
        processor.execute(classFiles, null, classFiles.get(0), new ArrayList<>(),
                "com.example.app", null, false, excludePattern, false, debug, true, null, false, new IWrapperLoggable() {
                    public void debug(String message) {
                    }

                    public void info(String message) {
                    }

                    public void warn(String message) {
                    }

                    // Any exception the processor reports fails the test at once, while debug,
                    // info and warn messages are dropped.
                    public void exception(Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }

    private File noPartials() throws IOException {
        // A dex assembled from no smali, passed as the partials file when a test needs no bridges.
        return TestDex.assemble(new File(tmp.getRoot(), "empty.dex"));
    }

    private File partials() throws IOException {
        return TestDex.assembleFiles(new File(tmp.getRoot(), "partials.dex"), Arrays.asList("src/test/resources/partials"));
    }

    private static DexFile load(File dex) throws IOException {
        return DexFileFactory.loadDexFile(dex, Opcodes.forApi(19));
    }

    /**
     * Scans every class for the type and the method name, ignoring parameters; null when absent.
     */
    private static Method method(DexFile dex, String type, String name) {
        for (ClassDef classDef : dex.getClasses()) {
            for (Method method : classDef.getMethods()) {
                if (classDef.getType().equals(type) && method.getName().equals(name)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Opcode names only, without registers or references, so a moved body can be compared with the
     * original.
     */
    private static List<String> opcodes(Method method) {
        List<String> opcodes = new ArrayList<>();
        for (Instruction instruction : method.getImplementation().getInstructions()) {
            opcodes.add(instruction.getOpcode().name);
        }
        return opcodes;
    }

    /**
     * The methods that the named method of the class calls, or any of its methods for a null name.
     */
    private static String calls(DexFile dex, String type, String name) {
        StringBuilder calls = new StringBuilder();
        for (ClassDef classDef : dex.getClasses()) {
            for (Method method : classDef.getMethods()) {
                // A null name scans every method of the class; descriptors are appended in method
                // and instruction order, one per line, and only method references count.
                if (classDef.getType().equals(type) && (name == null || method.getName().equals(name))) {
                    for (Instruction instruction : method.getImplementation().getInstructions()) {
                        if (instruction instanceof ReferenceInstruction
                                && ((ReferenceInstruction) instruction).getReference() instanceof MethodReference) {
                            calls.append(ReferenceUtil.getMethodDescriptor(
                                    (MethodReference) ((ReferenceInstruction) instruction).getReference())).append('\n');
                        }
                    }
                }
            }
        }
        return calls.toString();
    }

    /**
     * The hooked method's new body ends by calling the moved original with this and every argument
     * unchanged, which sit at the top of the widened frame.
     */
    private static void assertHooked(DexFile original, DexFile dex, String type, String name) {
        Method before = method(original, type, name);
        Method hooked = method(dex, type, name);
        // this plus one register per parameter, e.g. onReceive(Context, Intent) gives 3.
        int argumentRegisters = before.getParameters().size() + 1;
        Instruction3rc call = null;
        // The last range invoke into the same class is taken as the call to the moved original.
        for (Instruction instruction : hooked.getImplementation().getInstructions()) {
            if (instruction instanceof Instruction3rc
                    && ((MethodReference) ((Instruction3rc) instruction).getReference()).getDefiningClass().equals(type)) {
                call = (Instruction3rc) instruction;
            }
        }
        assertNotNull(type + name, call);
        // Arguments occupy the last registers of the frame, so the range starts at the register
        // count minus the argument registers, e.g. 6 registers and 3 arguments start at v3.
        assertEquals(hooked.getImplementation().getRegisterCount() - argumentRegisters, call.getStartRegister());
        assertEquals(argumentRegisters, call.getRegisterCount());
        MethodReference target = (MethodReference) call.getReference();
        assertEquals(before.getParameterTypes(), target.getParameterTypes());
        // The moved method is found by the name the call targets and must keep the original frame
        // size and opcode sequence.
        Method moved = method(dex, type, target.getName());
        assertEquals(before.getImplementation().getRegisterCount(), moved.getImplementation().getRegisterCount());
        assertEquals(opcodes(before), opcodes(moved));
    }

    @Test
    public void hooksComponentMethodsAndLogsTheWeaving() throws IOException {
        // A debug run without partials exercises component hooking alone, plus the debug CSV logs.
        DexFile dex = run(noPartials(), true, null, false);
        DexFile original = load(app);
        assertHooked(original, dex, "Lcom/sdka/ads/AdActivity;", "onCreate");
        assertHooked(original, dex, "Lcom/sdka/ads/AdService;", "onStartCommand");
        assertHooked(original, dex, "Lcom/sdka/ads/AdService;", "onBind");
        assertHooked(original, dex, "Lcom/sdka/ads/AdReceiver;", "onReceive");
        assertHooked(original, dex, "Lcom/sdka/ads/AdWebClient;", "onPageFinished");
        // Neither an SDK class with no component method nor the app's own activity changes.
        assertEquals(opcodes(method(original, "Lcom/sdka/ads/Helper;", "name")), opcodes(method(dex, "Lcom/sdka/ads/Helper;", "name")));
        assertEquals(calls(original, "Lcom/example/app/MainActivity;", null), calls(dex, "Lcom/example/app/MainActivity;", null));

        // The classes log lists app classes as well as SDK ones, and the weaving log names hooked
        // classes and methods.
        String classes = new String(Files.readAllBytes(new File(out, "iclasses.csv").toPath()), "UTF-8");
        assertTrue(classes.contains("Lcom/sdka/ads/Helper;"));
        assertTrue(classes.contains("Lcom/example/app/MainActivity;"));
        String weavings = new String(Files.readAllBytes(new File(out, "iweaving.csv").toPath()), "UTF-8");
        assertTrue(weavings.contains("Lcom/sdka/ads/AdReceiver;"));
        assertTrue(weavings.contains("onStartCommand"));
    }

    @Test
    public void redirectsSdkCallSitesToUsedBridges() throws IOException {
        // A non-debug run with the partials fixture; iclasses.csv is then not written.
        DexFile dex = run(partials(), false, null, false);
        String location = "Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;";
        // locate no longer calls the platform method directly, while the class now calls
        // LocationBridge.
        assertFalse(calls(dex, "Lcom/sdka/ads/AdLocator;", "locate").contains(location));
        assertTrue(calls(dex, "Lcom/sdka/ads/AdLocator;", null).contains("Lcom/safedk/android/internal/partials/LocationBridge;"));
        // Both platform calls in open are redirected away as well.
        assertFalse(calls(dex, "Lcom/sdka/ads/AdLocator;", "open").contains("Landroid/content/Intent;->setData"));
        assertFalse(calls(dex, "Lcom/sdka/ads/AdLocator;", "open").contains("Landroid/content/Context;->startActivity"));
        assertTrue(calls(dex, "Lcom/sdka/ads/AdActivity;", null).contains("Lcom/safedk/android/internal/partials/AdsBridge;->adViewInit"));
        // The @Execution bridge hooks the method it names.
        assertTrue(calls(dex, "Lcom/sdka/ads/AdManager;", "show").contains("Lcom/sdka/ads/AdManager;->show$"));
        // The app's own Locator keeps its direct platform call; only SDK call sites are
        // redirected.
        assertTrue(calls(dex, "Lcom/example/app/Locator;", "locate").contains(location));
        assertFalse(new File(out, "iclasses.csv").exists());

        // The partials dex is written out too, holding the bridge methods the redirected calls
        // use.
        DexFile generated = load(new File(out, "wrapped_partials.dex.out"));
        assertNotNull(method(generated, "Lcom/safedk/android/internal/partials/LocationBridge;", "locationManagerGetLastKnownLocation"));
        assertNotNull(method(generated, "Lcom/safedk/android/internal/partials/AdsBridge;", "adViewInit"));
        assertNotNull(method(generated, "Lcom/safedk/android/internal/partials/AdsBridge;", "adManagerShow"));
    }

    @Test
    public void instrumentsEveryClassButTheExcludedOnesWhenAskedTo() throws IOException {
        // The pattern uses dotted class names and matches AdService but not AdReceiver, so
        // AdService stays unhooked while full instrumentation hooks even the app's MainActivity.
        DexFile dex = run(noPartials(), false, "com\\.sdka\\.ads\\.AdServ.*", true);
        DexFile original = load(app);
        assertHooked(original, dex, "Lcom/example/app/MainActivity;", "onCreate");
        assertHooked(original, dex, "Lcom/sdka/ads/AdReceiver;", "onReceive");
        assertEquals(opcodes(method(original, "Lcom/sdka/ads/AdService;", "onBind")), opcodes(method(dex, "Lcom/sdka/ads/AdService;", "onBind")));
    }

    @Test
    public void instrumentsTheClassesOfEveryDexEntryOfAJar() throws IOException {
        File app = TestDex.assembleFiles(new File(tmp.getRoot(), "app.dex"), Arrays.asList("src/test/resources/app"));
        File second = TestDex.assemble(new File(tmp.getRoot(), "second.dex"), ".class public Lio/metrics/core/MetricsReceiver;\n"
                + ".super Landroid/content/BroadcastReceiver;\n.method public onReceive(Landroid/content/Context;Landroid/content/Intent;)V\n"
                + ".registers 3\nreturn-void\n.end method\n");
        File jar = new File(tmp.getRoot(), "app.jar");
        // Two dex entries in one jar; the single output read back must contain hooked classes from
        // both.
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar))) {
            output.putNextEntry(new ZipEntry("classes.dex"));
            output.write(Files.readAllBytes(app.toPath()));
            output.putNextEntry(new ZipEntry("classes2.dex"));
            output.write(Files.readAllBytes(second.toPath()));
        }
        execute(new AppWrapperProcessor(), Arrays.asList(jar.getPath(), noPartials().getPath()), false, null);
        DexFile dex = load(new File(out, "wrapped_app.jar.out"));
        assertHooked(load(app), dex, "Lcom/sdka/ads/AdReceiver;", "onReceive");
        assertHooked(load(second), dex, "Lio/metrics/core/MetricsReceiver;", "onReceive");
    }

    @Test
    public void hooksSdkClassesByTheirPackageNameWithoutSdkDetection() throws IOException {
        app = TestDex.assembleFiles(new File(tmp.getRoot(), "app.dex"), Arrays.asList("src/test/resources/app"));
        AppWrapperProcessor processor = new AppWrapperProcessor();
        // Without SDK detection, classes outside the app package com.example.app are hooked by
        // package name: AdActivity is hooked, MainActivity is not.
        processor.disableSdkDetection();
        execute(processor, Arrays.asList(app.getPath(), noPartials().getPath()), false, null);
        DexFile dex = load(new File(out, "wrapped_app.dex.out"));
        DexFile original = load(app);
        assertHooked(original, dex, "Lcom/sdka/ads/AdActivity;", "onCreate");
        assertEquals(opcodes(method(original, "Lcom/example/app/MainActivity;", "onCreate")), opcodes(method(dex, "Lcom/example/app/MainActivity;", "onCreate")));
    }

    /**
     * Tracker$Banner extends the bridged AdView; a subclass two levels below it keeps its super()
     * call, while new Tracker$Banner(...) in SDK code goes through the offspring bridge.
     */
    @Test
    public void constructorsBelowABridgedClassKeepTheirSuperCall() throws IOException {
        app = TestDex.assembleFiles(new File(tmp.getRoot(), "app.dex"), Arrays.asList("src/test/resources/app"));
        File banners = TestDex.assemble(new File(tmp.getRoot(), "banners.dex"),
                ".class public Lcom/sdkb/track/BigBanner;\n.super Lcom/sdkb/track/Tracker$Banner;\n"
                        + ".method public constructor <init>(Landroid/content/Context;)V\n.registers 2\n"
                        + "invoke-direct {p0, p1}, Lcom/sdkb/track/Tracker$Banner;-><init>(Landroid/content/Context;)V\nreturn-void\n.end method\n",
                ".class public Lcom/sdkb/track/Factory;\n.super Ljava/lang/Object;\n"
                        + ".method public static make(Landroid/content/Context;)V\n.registers 2\nnew-instance v0, Lcom/sdkb/track/Tracker$Banner;\n"
                        + "invoke-direct {v0, p0}, Lcom/sdkb/track/Tracker$Banner;-><init>(Landroid/content/Context;)V\nreturn-void\n.end method\n");
        // banners sits between app and partials, and each input gets its own wrapped output file.
        execute(new AppWrapperProcessor(), Arrays.asList(app.getPath(), banners.getPath(), partials().getPath()), false, null);
        DexFile dex = load(new File(out, "wrapped_banners.dex.out"));
        // BigBanner's constructor keeps its super call to Tracker$Banner unchanged.
        assertEquals(calls(load(banners), "Lcom/sdkb/track/BigBanner;", "<init>"), calls(dex, "Lcom/sdkb/track/BigBanner;", "<init>"));
        // Tracker$Banner's own constructor still calls AdView's constructor directly, though that
        // constructor is a partial.
        assertEquals("Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V\nLcom/sdkb/track/Tracker;->track()V\n",
                calls(load(new File(out, "wrapped_app.dex.out")), "Lcom/sdkb/track/Tracker$Banner;", "<init>"));
        // new Tracker$Banner in Factory goes through the offspring bridge named from package,
        // class and bridge method.
        assertTrue(calls(dex, "Lcom/sdkb/track/Factory;", "make").contains("com_sdkb_track_Tracker$Banner_adViewInit"));
    }
}
