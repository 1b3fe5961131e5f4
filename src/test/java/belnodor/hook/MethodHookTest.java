/*
 * Checks the code MethodHook writes for methods of two assembled classes in the com.sdkc.ads SDK,
 * an Activity subclass and a WebViewClient subclass. setUp clears registries and instrumentation
 * state left by earlier tests, assembles the dex and registers each class with SdkExtractor;
 * context then fills an InstrumentationContext for one method, with the activity and web view
 * client flags taken from ClassRegistry. Each test renders the hook body from instrument and finds
 * the call to the moved original by its range invoke to check what surrounds it.
 */
package belnodor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.TestDex;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationState;

import belnodor.analysis.SdkExtractor;
import belnodor.partials.ClassRegistry;
import belnodor.partials.LifecycleTarget;
import belnodor.partials.PartialsRegistry;

public class MethodHookTest {
    /**
     * dispatchTouchEvent returns a constant true in a frame of three registers, so only the hook's
     * wrapping is tested; toString is the method that should get no hook.
     */
    private static final String ACTIVITY = ".class public Lcom/sdkc/ads/TouchActivity;\n.super Landroid/app/Activity;\n"
            + ".method public dispatchTouchEvent(Landroid/view/MotionEvent;)Z\n.registers 3\nconst/4 v0, 0x1\nreturn v0\n.end method\n"
            + ".method public toString()Ljava/lang/String;\n.registers 2\nconst/4 v0, 0x0\nreturn-object v0\n.end method\n";
    /**
     * Two overloads of one name, told apart by their second parameter, a String url or a
     * WebResourceRequest; each has four registers, v0 then this, the WebView and that parameter.
     */
    private static final String CLIENT = ".class public Lcom/sdkc/ads/Client;\n.super Landroid/webkit/WebViewClient;\n"
            + ".method public shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)Landroid/webkit/WebResourceResponse;\n"
            + ".registers 4\nconst/4 v0, 0x0\nreturn-object v0\n.end method\n"
            + ".method public shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Landroid/webkit/WebResourceResponse;\n"
            + ".registers 4\nconst/4 v0, 0x0\nreturn-object v0\n.end method\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private List<ClassDef> classes;

    @Before
    public void setUp() throws Exception {
        // Cleared first so classes and state left by another test cannot change this one.
        ClassRegistry.resetInstance();
        PartialsRegistry.reset();
        InstrumentationState.reset();
        java.lang.reflect.Field output = AppWrapper.class.getDeclaredField("outputDirectory");
        output.setAccessible(true);
        output.set(null, folder.getRoot().getPath());
        File dex = TestDex.assemble(folder.newFile("hooks.dex"), ACTIVITY, CLIENT);
        classes = new ArrayList<ClassDef>(DexFileFactory.loadDexFile(dex, Opcodes.forApi(19)).getClasses());
        for (ClassDef cls : classes) {
            SdkExtractor.registerClass(cls);
        }
    }

    /** Fills the context as the instrumenter does for the method named, with its parameter types. */
    private InstrumentationContext context(String name) {
        InstrumentationContext context = new InstrumentationContext();
        for (ClassDef cls : classes) {
            for (Method method : cls.getMethods()) {
                // A method matches by its name followed by the list form of its parameter types,
                // e.g. "dispatchTouchEvent[Landroid/view/MotionEvent;]", which tells the two
                // overloads apart; an unknown name leaves classDef null and fails at classType.
                if ((method.getName() + method.getParameterTypes()).equals(name)) {
                    context.classDef = cls;
                    context.method = method;
                }
            }
        }
        context.sdkName = "com.sdkc.ads";
        context.classType = context.classDef.getType();
        context.target = new LifecycleTarget(context.classType);
        context.identifier = context.target.getName();
        // Only these two flags are filled; every other flag stays false.
        context.isActivity = ClassRegistry.getInstance().isActivity(context.target.getClassName());
        context.isWebViewClient = ClassRegistry.getInstance().isWebViewClient(context.target.getClassName());
        return context;
    }

    private static List<Instruction> list(MethodImplementation code) {
        List<Instruction> instructions = new ArrayList<Instruction>();
        for (Instruction instruction : code.getInstructions()) {
            instructions.add(instruction);
        }
        return instructions;
    }

    private static int indexOf(List<Instruction> code, Opcode opcode) {
        for (int i = 0; i < code.size(); i++) {
            if (code.get(i).getOpcode() == opcode) {
                return i;
            }
        }
        // -1 when the opcode is absent.
        return -1;
    }

    @Test
    public void hookBodyCallsTheMovedOriginalWithTheSameArguments() {
        InstrumentationContext context = context("dispatchTouchEvent[Landroid/view/MotionEvent;]");
        MethodHook hook = MethodHook.create(context);
        MethodImplementation code = hook.instrument();
        List<Instruction> body = list(code);
        // buildDefinition gives the method that receives the original code; the hook body is
        // expected to call it by name.
        Method moved = hook.buildDefinition(context.method.getImplementation());

        // 5 scratch registers, this, one parameter
        assertEquals(7, code.getRegisterCount());
        // The range call passes v5 and v6, this and the MotionEvent, which follow the five scratch
        // registers, to the moved method with the original parameter and return types.
        int call = indexOf(body, Opcode.INVOKE_VIRTUAL_RANGE);
        Instruction3rc invoke = (Instruction3rc) body.get(call);
        assertEquals(5, invoke.getStartRegister());
        assertEquals(2, invoke.getRegisterCount());
        MethodReference target = (MethodReference) invoke.getReference();
        assertEquals(context.classType + "->" + moved.getName() + "(Landroid/view/MotionEvent;)Z",
                target.getDefiningClass() + "->" + target.getName() + "(" + String.join("", target.getParameterTypes()) + ")" + target.getReturnType());
        // The boolean result goes into v2 and is returned from there, and that return is the last
        // instruction.
        assertEquals(Opcode.MOVE_RESULT, body.get(call + 1).getOpcode());
        assertEquals(Opcode.RETURN, body.get(call + 2).getOpcode());
        assertEquals(2, ((OneRegisterInstruction) body.get(call + 2)).getRegisterA());
        assertEquals(body.size(), call + 3);
        // the moved method keeps the original code and frame
        assertEquals(list(context.method.getImplementation()).size(), list(moved.getImplementation()).size());
        assertEquals(3, moved.getImplementation().getRegisterCount());

        // toString gets no hook, so create returns null for it.
        assertNull(MethodHook.create(context("toString[]")));
    }

    @Test
    public void webViewResponseIsReportedAndReturned() {
        InstrumentationContext context = context("shouldInterceptRequest[Landroid/webkit/WebView;, Ljava/lang/String;]");
        List<Instruction> body = list(MethodHook.create(context).instrument());

        int call = indexOf(body, Opcode.INVOKE_VIRTUAL_RANGE);
        // The original's result is moved out first; the report reads v2 as its E register and the
        // final return-object also uses v2.
        assertEquals(Opcode.MOVE_RESULT_OBJECT, body.get(call + 1).getOpcode());
        assertEquals(Opcode.CONST_STRING, body.get(call + 2).getOpcode());
        // the report gets the identifier, the url (v7 in a frame of 5 + this + 2) and the response
        Instruction35c report = (Instruction35c) body.get(call + 3);
        assertEquals(7, report.getRegisterD());
        assertEquals(2, report.getRegisterE());
        assertEquals(Opcode.MOVE_RESULT_OBJECT, body.get(call + 4).getOpcode());
        assertEquals(Opcode.RETURN_OBJECT, body.get(call + 5).getOpcode());
        assertEquals(2, ((OneRegisterInstruction) body.get(call + 5)).getRegisterA());
    }

    @Test
    public void webViewResponseWithHeadersEndsWithOneReturn() {
        List<Instruction> body = list(MethodHook.create(context(
                "shouldInterceptRequest[Landroid/webkit/WebView;, Landroid/webkit/WebResourceRequest;]")).instrument());

        // after the moved original: its result, the identifier, the report, its result and one return
        int call = indexOf(body, Opcode.INVOKE_VIRTUAL_RANGE);
        // Same shape as the String overload, and the body has to end right after the single
        // return-object.
        assertEquals(Opcode.MOVE_RESULT_OBJECT, body.get(call + 4).getOpcode());
        assertEquals(Opcode.RETURN_OBJECT, body.get(call + 5).getOpcode());
        assertEquals(body.size(), call + 6);
    }
}
