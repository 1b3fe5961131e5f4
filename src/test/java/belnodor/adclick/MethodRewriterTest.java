/*
 * Checks how MethodRewriter rewrites the calls in one small assembled class, where each call it
 * handles becomes a static call to a generated proxy method that the test collects. setUp silences
 * the processor's logger, points the output directory at a temporary folder, registers a partials
 * dex that adds a constructor bridge for com.sdkz.Thing, and assembles the caller. rewrite drives
 * create, buildMethod and rewriteNamed over one named method, and text renders instructions as
 * short strings, so whole bodies can be compared line by line.
 */
package belnodor.adclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.util.ReferenceUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.AppWrapperProcessor;
import com.safedk.appwrapper.TestDex;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.partials.PartialsRegistry;
import belnodor.partials.StackEntry;
import belnodor.util.SignatureUtils;

public class MethodRewriterTest {
    /**
     * In run, a static method with five registers and three parameters, v0 and v1 are locals and
     * p0, p1, p2 are v2, v3, v4; in go, with three registers, v0 is the local, this is v1 and the
     * Intent is v2. The expected register lists below use these numbers.
     */
    private static final String CALLER = ".class public Lcom/sdkz/Caller;\n.super Ljava/lang/Object;\n"
            + ".method public static run(Landroid/content/Context;Ljava/lang/String;Landroid/location/LocationManager;)V\n"
            + ".registers 5\n"
            + "new-instance v0, Landroid/content/Intent;\n"
            + "invoke-direct {v0}, Landroid/content/Intent;-><init>()V\n"
            + "invoke-static {p1}, Landroid/net/Uri;->parse(Ljava/lang/String;)Landroid/net/Uri;\n"
            + "move-result-object v1\n"
            + "invoke-virtual {v0, v1}, Landroid/content/Intent;->setData(Landroid/net/Uri;)Landroid/content/Intent;\n"
            + "invoke-virtual {p0, v0}, Landroid/content/Context;->startActivity(Landroid/content/Intent;)V\n"
            + "invoke-virtual {p2, p1}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;\n"
            + "new-instance v1, Lcom/sdka/ads/AdView;\n"
            + "invoke-direct {v1, p0}, Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V\n"
            + "return-void\n.end method\n"
            + ".method public go(Landroid/content/Intent;)V\n.registers 3\n"
            + "invoke-super {p0, p1}, Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V\n"
            + "new-instance v0, Lcom/sdkz/Thing;\n"
            + "invoke-direct {v0}, Lcom/sdkz/Thing;-><init>()V\n"
            + "return-void\n.end method\n";
    // A constructor bridge that also takes the calling instance.
    private static final String THING_BRIDGE = ".class public Lcom/safedk/android/internal/partials/ThingBridge;\n"
            + ".super Ljava/lang/Object;\n"
            + ".method public static thingInit(Ljava/lang/Object;)Lcom/sdkz/Thing;\n.registers 2\n"
            + ".annotation runtime Lcom/safedk/android/utils/annotations/SafeDKBridge;\n"
            + "className = \"com.sdkz.Thing\"\nmethodName = \"<init>\"\nparamTypes = {}\n.end annotation\n"
            + ".annotation runtime Lcom/safedk/android/utils/annotations/AddThisInstanceAsParameter;\n.end annotation\n"
            + "const/4 v0, 0\nreturn-object v0\n.end method\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ClassDef caller;
    /**
     * Holds each proxy that buildMethod returns, in instruction order; JUnit builds a new test
     * instance per test, so every test starts with an empty list.
     */
    private final List<ImmutableMethod> proxies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The static logger becomes a dynamic proxy whose every method returns null, so whatever
        // the rewriters log is dropped.
        java.lang.reflect.Field logger = AppWrapperProcessor.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IWrapperLoggable.class}, (p, m, a) -> null));
        java.lang.reflect.Field output = AppWrapper.class.getDeclaredField("outputDirectory");
        output.setAccessible(true);
        output.set(null, tmp.getRoot().getPath());
        PartialsRegistry.reset();
        File bridge = tmp.newFile("ThingBridge.smali");
        Files.write(bridge.toPath(), THING_BRIDGE.getBytes());
        // The Thing bridge file is assembled together with the resource directory, so both end up
        // in the one registered partials dex.
        PartialsRegistry.getInstance().registerPartials(DexFileFactory.loadDexFile(TestDex.assembleFiles(
                tmp.newFile("partials.dex"), Arrays.asList("src/test/resources/partials", bridge.getPath())), Opcodes.forApi(19)));
        caller = DexFileFactory.loadDexFile(TestDex.assemble(tmp.newFile("app.dex"), CALLER), Opcodes.forApi(19))
                .getClasses().iterator().next();
    }

    /**
     * Runs the rewriters over the named method of the caller class as the instrumenter does.
     */
    private List<String> rewrite(String methodName, String sdkName) {
        InstrumentationContext context = new InstrumentationContext();
        context.classDef = caller;
        context.classType = caller.getType();
        context.sdkName = sdkName;
        for (Method method : caller.getMethods()) {
            if (method.getName().equals(methodName)) {
                context.method = method;
            }
        }
        MutableMethodImplementation editor = new MutableMethodImplementation(context.method.getImplementation());
        // Instructions that no rewriter claims are pushed here with their index, and every
        // rewriteNamed call receives the stack, so it is handed the earlier unclaimed
        // instructions.
        Stack operandStack = new Stack();
        String instrumented = SignatureUtils.getMethodDescriptor(context.method);
        for (int i = 0; i < editor.getInstructions().size(); i++) {
            Instruction insn = editor.getInstructions().get(i);
            MethodRewriter rewriter = MethodRewriter.create(context, insn);
            if (rewriter != null) {
                // The proxy has to exist before the rewrite because rewriteNamed takes it; a null
                // proxy is still passed on but not collected.
                ImmutableMethod proxy = rewriter.buildMethod(insn, sdkName, instrumented);
                if (proxy != null) {
                    proxies.add(proxy);
                }
                // Scanning resumes one past the returned index because of the i++, and the size
                // bound is read on every pass, so edits that change the instruction count still
                // end the scan at the real end.
                i = rewriter.rewriteNamed(editor, i, insn, proxy, instrumented, operandStack);
            } else {
                operandStack.push(new StackEntry(insn, i));
            }
        }
        return text(editor.getInstructions());
    }

    /**
     * Renders opcode name, registers, then reference, e.g. "invoke-virtual [0, 1]
     * Landroid/content/Intent;->setData(...)", "invoke-static/range v2+2 ..." or "new-instance v1
     * Lcom/sdka/ads/AdView;".
     */
    private static List<String> text(Iterable<? extends Instruction> instructions) {
        List<String> lines = new ArrayList<>();
        for (Instruction insn : instructions) {
            String line = insn.getOpcode().name;
            if (insn instanceof FiveRegisterInstruction) {
                FiveRegisterInstruction call = (FiveRegisterInstruction) insn;
                // Only the first getRegisterCount fields are used, so the array is cut to that
                // count, e.g. two registers print as "[0, 1]".
                int[] registers = {call.getRegisterC(), call.getRegisterD(), call.getRegisterE(), call.getRegisterF(), call.getRegisterG()};
                line += " " + Arrays.toString(Arrays.copyOf(registers, call.getRegisterCount()));
            } else if (insn instanceof RegisterRangeInstruction) {
                RegisterRangeInstruction call = (RegisterRangeInstruction) insn;
                line += " v" + call.getStartRegister() + "+" + call.getRegisterCount();
            } else if (insn instanceof OneRegisterInstruction) {
                line += " v" + ((OneRegisterInstruction) insn).getRegisterA();
            }
            if (insn instanceof ReferenceInstruction) {
                line += " " + ReferenceUtil.getReferenceString(((ReferenceInstruction) insn).getReference());
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * The expected caller line for the proxy whose name is the given prefix plus '$'; null when
     * none was built, so the comparison fails.
     */
    private String proxyCall(String name) {
        for (ImmutableMethod proxy : proxies) {
            if (proxy.getName().startsWith(name + "$")) {
                return "invoke-static " + Arrays.toString(proxyRegisters(name)) + " " + SignatureUtils.getMethodDescriptor(proxy);
            }
        }
        return null;
    }

    /**
     * Argument registers of each proxy call in run: setData gets the Intent in v0 and the Uri in
     * v1, startActivity gets p0 (v2) and the Intent, getLastKnownLocation gets p2 (v4) and p1
     * (v3), and any other name, here adViewInit, gets p0 (v2) alone.
     */
    private static int[] proxyRegisters(String name) {
        switch (name) {
            case "setData": return new int[]{0, 1};
            case "startActivity": return new int[]{2, 0};
            case "locationManagerGetLastKnownLocation": return new int[]{4, 3};
            default: return new int[]{2};
        }
    }

    private List<String> proxyCode(String name) {
        for (ImmutableMethod proxy : proxies) {
            if (proxy.getName().startsWith(name + "$")) {
                return text(proxy.getImplementation().getInstructions());
            }
        }
        return Collections.emptyList();
    }

    @Test
    public void sdkCallsGoThroughProxiesToTheOriginalOrTheBridge() {
        List<String> code = rewrite("run", "com.sdkz");

        // The first three instructions are compared with themselves, so only their places are
        // checked; the AdView new-instance and its constructor become one proxy call whose result
        // is moved into v1, where the object was built before.
        assertEquals(Arrays.asList(code.get(0), code.get(1), code.get(2), "move-result-object v1",
                proxyCall("setData"), proxyCall("startActivity"), proxyCall("locationManagerGetLastKnownLocation"),
                proxyCall("adViewInit"), "move-result-object v1", "return-void"), code);
        // The startActivity proxy still calls the original method, with its two arguments in v2
        // and v3 of the proxy's own frame.
        assertTrue(proxyCode("startActivity").contains(
                "invoke-virtual/range v2+2 Landroid/content/Context;->startActivity(Landroid/content/Intent;)V"));
        assertTrue(proxyCode("setData").contains("invoke-static [3, 0] "
                + "Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;->detectAdClick(Landroid/net/Uri;Ljava/lang/String;)V"));
        // The location proxy passes its two arguments on to LocationBridge rather than to the
        // framework method.
        assertTrue(proxyCode("locationManagerGetLastKnownLocation").contains("invoke-static/range v2+2 Lcom/safedk/android/internal/"
                + "partials/LocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;"));
        // Instructions 2 to 4 of the adViewInit proxy: the bridge builds the AdView from the
        // Context and the proxy returns it; the first two are not checked.
        assertEquals(Arrays.asList("invoke-static/range v2+1 "
                + "Lcom/safedk/android/internal/partials/AdsBridge;->adViewInit(Landroid/content/Context;)Lcom/sdka/ads/AdView;",
                "move-result-object v0", "return-object v0"), proxyCode("adViewInit").subList(2, 5));
    }

    @Test
    public void appCodeKeepsOrdinaryCallsAndReportsNoClick() {
        // With the empty SDK name the caller counts as app code: getLastKnownLocation stays a
        // plain virtual call at index 6 and AdView is still created at index 7, while setData
        // still goes through a proxy, only without detectAdClick.
        List<String> code = rewrite("run", "");

        assertEquals("invoke-virtual [4, 3] Landroid/location/LocationManager;->"
                + "getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;", code.get(6));
        assertEquals("new-instance v1 Lcom/sdka/ads/AdView;", code.get(7));
        assertEquals(proxyCall("setData"), code.get(4));
        assertFalse(proxyCode("setData").toString().contains("detectAdClick"));
    }

    @Test
    public void superCallStaysAndBridgeTakingTheCallerGetsThis() {
        List<String> code = rewrite("go", "com.sdkz");

        // The invoke-super is left as it is, and the Thing constructor becomes a call to a proxy
        // defined on Caller itself that takes this (v1) as its only argument, matching
        // AddThisInstanceAsParameter on the Thing bridge.
        assertEquals(Arrays.asList("invoke-super [1, 2] Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V",
                "invoke-static [1] Lcom/sdkz/Caller;->" + proxies.get(0).getName() + "(Lcom/sdkz/Caller;)Lcom/sdkz/Thing;",
                "move-result-object v0", "return-void"), code);
        assertEquals(1, proxies.size());
    }

    @Test
    public void replaceSignatureRetypesTheBridge() {
        // Flags 9 are public and static; the first parameter La/B; stands for the receiver of the
        // mapped call La/B;->m(I)La/C;.
        Method bridge = new ImmutableMethod("LBridge;", "m", Arrays.asList(new ImmutableMethodParameter("La/B;", null, null),
                new ImmutableMethodParameter("I", null, null)), "La/C;", 9, null, null);

        Method replaced = MethodRewriter.replaceSignature("La/B;->m(I)La/C;", "La/D;->m(J)La/E;", bridge);

        assertEquals("LBridge;->m(La/D;J)La/E;", SignatureUtils.getMethodDescriptor(replaced));
        // The wildcard "*", once made a type descriptor, is normalized to java.lang.Object.
        assertEquals("Ljava/lang/Object;", MethodRewriter.normalizeType(SignatureUtils.toTypeDescriptor("*")));
    }
}
