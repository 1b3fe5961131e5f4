/*
 * Exercises PartialsRegistry against dex fixtures assembled per test. load builds an app dex and a
 * partials dex and runs the SDK extractor over the app classes so their packages are known. It
 * then registers the partials, after which the tests query call bridges, execution hooks, bridge
 * classes and offspring constructor bridges. Helpers find classes and methods by name, render a
 * method body as opcode lines, and build small smali bridge classes. setUp resets the registry
 * singletons, so each test must call load before any query.
 */
package belnodor.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.util.ReferenceUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.AppWrapperProcessor;
import com.safedk.appwrapper.TestDex;
import com.safedk.appwrapper.dexInstrumentors.ExcludedClasses;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InternalBridgeClasses;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import belnodor.analysis.SdkExtractor;

public class PartialsRegistryTest {
    /**
     * Prefix of the annotation descriptors used in the smali text; the annotation's simple name
     * and its closing semicolon are appended at each use.
     */
    private static final String ANNOTATIONS = "Lcom/safedk/android/utils/annotations/";
    /**
     * The one-argument Context constructor of AdView, which the partials fixture bridges and
     * several tests use as the partial call.
     */
    private static final String VIEW_INIT = "Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PartialsRegistry registry;
    private DexFile app;
    private DexFile partials;

    @Before
    public void setUp() throws Exception {
        // The processor's static logger is swapped through reflection for a proxy whose every
        // method returns null, so registry code can log without a configured logger.
        java.lang.reflect.Field logger = AppWrapperProcessor.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IWrapperLoggable.class}, (p, m, a) -> null));
        // All three singletons are reset so classes, packages and bridges from an earlier test
        // don't leak into this one.
        PartialsRegistry.reset();
        ClassRegistry.resetInstance();
        PackageRegistry.reset();
        registry = PartialsRegistry.getInstance();
    }

    /**
     * Reads the app fixture plus the given classes as the SDK analysis does, then the partials
     * fixture plus the given partial classes.
     */
    private void load(String appClass, String... partialClasses) throws Exception {
        // The app fixture always goes into its own file because only it is loaded back into app
        // for method lookups; an extra class joins the SDK analysis but not app.
        File appDex = TestDex.assembleFiles(tmp.newFile("app.dex"), Collections.singletonList("src/test/resources/app"));
        List<String> appFiles = new ArrayList<String>(Collections.singletonList(appDex.getPath()));
        if (appClass != null) {
            appFiles.add(TestDex.assemble(tmp.newFile("extra.dex"), appClass).getPath());
        }
        // The extractor reads every app file, so an extra class such as HiddenView is known to the
        // analysis before the partials are registered.
        SdkExtractor extractor = new SdkExtractor(true);
        extractor.extractSdks(extractor.collectClasses(appFiles));
        app = DexFileFactory.loadDexFile(appDex, Opcodes.forApi(19));
        // The partials resource folder comes first, then each given smali text written to its own
        // file, partial0.smali, partial1.smali and so on, all assembled into one dex.
        List<String> partialFiles = new ArrayList<String>(Collections.singletonList("src/test/resources/partials"));
        for (int i = 0; i < partialClasses.length; i++) {
            File source = tmp.newFile("partial" + i + ".smali");
            java.nio.file.Files.write(source.toPath(), partialClasses[i].getBytes());
            partialFiles.add(source.getPath());
        }
        partials = DexFileFactory.loadDexFile(TestDex.assembleFiles(tmp.newFile("partials.dex"), partialFiles), Opcodes.forApi(19));
        // Registration comes last, after extraction, because which SDKs are present decides
        // whether a bridge class is kept or excluded.
        registry.registerPartials(partials);
    }

    /**
     * Linear scan for the exact descriptor; null when the dex has no such class.
     */
    private static ClassDef find(DexFile dex, String type) {
        for (ClassDef cls : dex.getClasses()) {
            if (cls.getType().equals(type)) {
                return cls;
            }
        }
        return null;
    }

    /**
     * Matches by name only, so an overloaded name resolves to whichever method the class lists
     * first; null if none.
     */
    private static Method method(ClassDef cls, String name) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }

    /**
     * One line per instruction: the opcode name plus, for reference instructions, the reference
     * string, e.g. "new-instance Lcom/sdkb/track/Tracker$Banner;".
     */
    private static String code(Method method) {
        StringBuilder text = new StringBuilder();
        for (Instruction instruction : method.getImplementation().getInstructions()) {
            text.append(instruction.getOpcode().name);
            if (instruction instanceof ReferenceInstruction) {
                text.append(' ').append(ReferenceUtil.getReferenceString(((ReferenceInstruction) instruction).getReference()));
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * The annotation and methods are raw smali appended in that order, so annotation must be a
     * whole annotation block or empty.
     */
    private static String bridgeClass(String type, String annotation, String methods) {
        return ".class public " + type + "\n.super Ljava/lang/Object;\n" + annotation + methods;
    }

    /**
     * A static no-argument void bridge whose annotation targets method run of the given class;
     * extra smali, such as another annotation, goes before return-void. e.g. target
     * "com.sdka.ads.Helper" makes findMethod answer for "Lcom/sdka/ads/Helper;->run()V".
     */
    private static String bridgeMethod(String name, String target, String extra) {
        return ".method public static " + name + "()V\n.registers 0\n.annotation runtime " + ANNOTATIONS + "SafeDKBridge;\n"
                + "className = \"" + target + "\"\nmethodName = \"run\"\n.end annotation\n" + extra + "return-void\n.end method\n";
    }

    /**
     * The caller method is looked up in the app fixture, so load must have run first, and the type
     * must exist there or find returns null.
     */
    private InstrumentationContext context(String type, String method, String sdkName) {
        InstrumentationContext context = new InstrumentationContext();
        context.classType = type;
        context.method = method(find(app, type), method);
        context.sdkName = sdkName;
        return context;
    }

    /**
     * One registered partials set answers call, constructor and execution lookups, and records
     * bridge methods per SDK.
     */
    @Test
    public void registersCallConstructorAndExecutionBridges() throws Exception {
        load(null);
        MethodInfo location = registry.findMethod("Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;");
        assertEquals("locationManagerGetLastKnownLocation", location.getMethod().getName());
        assertEquals("adViewInit", registry.findMethod(VIEW_INIT).getMethod().getName());

        // The execution bridge of AdManager.show supplies both a before and an after hook method.
        ExecutionInfo show = registry.findExecution(method(find(app, "Lcom/sdka/ads/AdManager;"), "show"));
        assertEquals("adManagerShow", show.getBeforeMethod().getName());
        assertEquals("adManagerShowAfter", show.getAfterMethod().getName());

        InstrumentationContext caller = context("Lcom/sdka/ads/AdActivity;", "onCreate", "com.sdka.ads");
        assertTrue(registry.isPartialCall(caller, VIEW_INIT));
        // AdManager.show has only an execution bridge, so calling it is not a partial call.
        assertFalse(registry.isPartialCall(caller, "Lcom/sdka/ads/AdManager;->show(Landroid/content/Context;)V"));

        // The bridge class comes from the caller's context, and the bridge method is then recorded
        // under the caller's SDK package, com.sdka.ads.
        ClassDef bridge = registry.resolveBridgeClass(caller, location.getMethod(), location);
        assertEquals("Lcom/safedk/android/internal/partials/LocationBridge;", bridge.getType());
        assertEquals(Collections.singleton(location.getMethod()), registry.getBridgeMethods(bridge).get("com.sdka.ads"));
    }

    @Test
    public void offspringConstructorGetsStaticBridgeOnBridgeClass() throws Exception {
        load(null);
        // The offspring's own constructor calling the partial constructor is no partial call.
        assertFalse(registry.isPartialCall(context("Lcom/sdkb/track/Tracker$Banner;", "<init>", "com.sdkb.track"), VIEW_INIT));

        // The offspring bridge name joins the subclass's package and name with underscores and the
        // partial's bridge name: Lcom/sdkb/track/Tracker$Banner; with adViewInit gives
        // com_sdkb_track_Tracker$Banner_adViewInit, returning the subclass type.
        Method bridge = registry.findOffspringBridge(new ImmutableMethodReference("Lcom/sdkb/track/Tracker$Banner;", "<init>",
                Collections.singletonList("Landroid/content/Context;"), "V")).getMethod();
        assertEquals("Lcom/safedk/android/internal/partials/AdsBridge;->com_sdkb_track_Tracker$Banner_adViewInit(Landroid/content/Context;)Lcom/sdkb/track/Tracker$Banner;",
                ReferenceUtil.getMethodDescriptor(bridge));
        // The generated body allocates the subclass, calls its constructor with a range invoke and
        // returns the new object.
        assertEquals("new-instance Lcom/sdkb/track/Tracker$Banner;\ninvoke-direct/range Lcom/sdkb/track/Tracker$Banner;-><init>(Landroid/content/Context;)V\nreturn-object\n",
                code(bridge));
        ClassDef adsBridge = find(partials, "Lcom/safedk/android/internal/partials/AdsBridge;");
        // The offspring bridge sits on the partial's own class AdsBridge, recorded under the
        // subclass's SDK package rather than com.sdka.ads.
        assertEquals(Collections.singleton(bridge), registry.getBridgeMethods(adsBridge).get("com.sdkb.track"));
    }

    @Test
    public void nonPublicOffspringGetsWrappedMethodOnInternalBridgeClass() throws Exception {
        // HiddenView has no public flag, and the test expects its bridge in a class of its own
        // package, named from that package with dots turned into underscores.
        load(".class Lcom/sdkc/views/HiddenView;\n.super Lcom/sdka/ads/AdView;\n"
                + ".method public constructor <init>(Landroid/content/Context;)V\n.registers 2\n"
                + "invoke-direct {p0, p1}, Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V\nreturn-void\n.end method\n");
        Method bridge = registry.findOffspringBridge(new ImmutableMethodReference("Lcom/sdkc/views/HiddenView;", "<init>",
                Collections.singletonList("Landroid/content/Context;"), "V")).getMethod();
        assertEquals("Lcom/sdkc/views/com_sdkc_views_InternalBridge;", bridge.getDefiningClass());
        // Keeps the last class whose type matches; it stays null when none does.
        ClassDef internal = null;
        for (ClassDef cls : InternalBridgeClasses.getInstance().getClasses()) {
            internal = cls.getType().equals(bridge.getDefiningClass()) ? cls : internal;
        }
        // The wrapped method first builds a log string starting with the SDK package and a bridge
        // tag, passes it to Logger.d, and only then allocates HiddenView.
        String[] lines = code(method(internal, bridge.getName())).split("\n");
        assertTrue(lines[0].startsWith("const-string \"com.sdkc.views|SafeDK: Bridge> Ads "));
        assertEquals("invoke-static Lcom/safedk/android/utils/Logger;->d(Ljava/lang/String;)I", lines[1]);
        assertEquals("new-instance Lcom/sdkc/views/HiddenView;", lines[2]);
    }

    @Test
    public void bridgeClassOfAnAbsentSdkIsExcluded() throws Exception {
        // The dependency names the present SDK in upper case and still counts, so the package
        // match ignores case; the other names a package the app lacks.
        String present = bridgeClass("Lcom/safedk/android/internal/partials/PresentBridge;",
                ".annotation runtime " + ANNOTATIONS + "SDKDependancy;\npackageName = \"COM.SDKA.ADS\"\n.end annotation\n",
                bridgeMethod("present", "com.sdka.ads.Helper", ""));
        String absent = bridgeClass("Lcom/safedk/android/internal/partials/AbsentBridge;",
                ".annotation runtime " + ANNOTATIONS + "SDKDependancy;\npackageName = \"com.absent.sdk\"\n.end annotation\n",
                bridgeMethod("absent", "com.absent.sdk.Api", ""));
        load(null, present, absent);
        assertEquals("present", registry.findMethod("Lcom/sdka/ads/Helper;->run()V").getMethod().getName());
        // The bridge of the absent SDK is not registered, and its whole class is marked excluded.
        assertNull(registry.findMethod("Lcom/absent/sdk/Api;->run()V"));
        assertTrue(ExcludedClasses.isExcluded("Lcom/safedk/android/internal/partials/AbsentBridge;"));
    }

    /**
     * Two execution bridges for the same target method make load fail with RuntimeException while
     * the partials are registered.
     */
    @Test(expected = RuntimeException.class)
    public void secondBeforeExecutionOfOneMethodThrows() throws Exception {
        String execution = ".annotation runtime " + ANNOTATIONS + "Execution;\n.end annotation\n";
        load(null, bridgeClass("Lcom/safedk/android/internal/partials/TwiceBridge;", "",
                bridgeMethod("first", "com.sdka.ads.Helper", execution) + bridgeMethod("second", "com.sdka.ads.Helper", execution)));
    }
}
