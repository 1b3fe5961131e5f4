package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.CodeEmitter;
import com.safedk.appwrapper.dexInstrumentors.CodeUtils;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;
import com.safedk.appwrapper.dexInstrumentors.MethodFrame;
import com.safedk.appwrapper.dexInstrumentors.WeavingType;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.partials.ExecutionInfo;
import belnodor.partials.PartialTracker;
import belnodor.partials.PartialsRegistry;
import belnodor.util.SignatureUtils;

/**
 * Base for hooks that replace a method's code. The new body logs the execution and then invokes a
 * method named hookName. buildDefinition produces that method, carrying the code it is given.
 */
public abstract class MethodHook extends CodeUtils
{
    protected ImmutableInstructionFactory instructions;
    protected InstrumentationContext context;
    String tag;

    // When set, the original method implementation is left untouched
    private boolean passThrough;

    private int registerCount;
    private int frameSize;

    // Name of the generated hook method
    private String hookName;

    /**
     * When record is false the hook is pass-through. instrument then returns the method's own code
     * and buildDefinition returns null. An empty sdkName is never passed to the tracker.
     */
    protected MethodHook(InstrumentationContext i, boolean partial, boolean record)
    {
        this.instructions = ImmutableInstructionFactory.INSTANCE;
        this.tag = null;
        this.passThrough = false;
        this.registerCount = 0;
        this.frameSize = 0;
        context = i;
        Method m = i.method;
        hookName = buildHookName(null, m.getDefiningClass(), m.getName(), SignatureUtils.getMethodDescriptor(m));
        passThrough = !record;
        if(partial && !i.sdkName.isEmpty())
        {
            PartialTracker.getInstance().track(i.sdkName, true);
        }
    }

    /**
     * Picks the hook for a method, or returns null when nothing matches, and callers must then
     * leave the method alone. Component checks run first, then registry lookups. The key is name
     * plus parameter list with no return type, e.g. "onBind(Landroid/content/Intent;)", so any
     * return type matches.
     */
    public static MethodHook create(InstrumentationContext i)
    {
        String s = i.method.getName() + SignatureUtils.getParameterSignature(i.method);
        if(i.isActivity)
        {
            if(s.equals("onCreate(Landroid/os/Bundle;)"))
            {
                return new ActivityIntentHook(i);
            } else
            if(s.equals("onNewIntent(Landroid/content/Intent;)"))
            {
                return new ActivityRefHook(i);
            } else
            if(s.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
            {
                return new TouchHook(i, "Activity dispatchTouchEvent", false, "activityOnTouch");
            }
        }
        if(i.isService)
        {
            if(s.equals("onStartCommand(Landroid/content/Intent;II)"))
            {
                return new ServiceStartHook(i);
            }
            if(s.equals("onHandleIntent(Landroid/content/Intent;)"))
            {
                return new ServiceStartHook(i);
            }
            if(s.equals("onBind(Landroid/content/Intent;)"))
            {
                return new ServiceStartHook(i);
            }
        }
        if(i.isReceiver)
        {
            if(s.equals("onReceive(Landroid/content/Context;Landroid/content/Intent;)"))
            {
                return new ReceiverHook(i);
            }
        }
        if(i.isContentProvider)
        {
            if(s.equals("onCreate()"))
            {
                return new ContentProviderHook(i);
            }
        }
        if(i.isWebViewClient)
        {
            if(s.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new ResourceLoadedHook(i, "WebViewClient onLoadResource", false);
            } else
            if(s.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new WebViewResponseHook(i, "WebViewClient shouldInterceptRequest", false);
            } else
            if(s.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)"))
            {
                return new WebViewResponseHeadersHook(i, "WebViewClient shouldInterceptRequestWithHeaders", false);
            } else
            if(s.equals("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new PageFinishedHook(i, "WebViewClient onPageFinished", false);
            }
        }
        if(i.isCompletionListener && s.equals("onCompletion(Landroid/media/MediaPlayer;)"))
        {
            return new VideoCompletedHook(i, "MediaPlayer.OnCompletionListener onCompletion", false);
        }
        // This and the next two checks apply only when the method's string form contains one fixed
        // package prefix.
        if(i.isClickListener && i.method.toString().contains("Lcom/fyber/inneractive/sdk") && s.equals("onClick(Landroid/view/View;)"))
        {
            return new ViewClickHook(i, "View.OnClickListener onClick", false);
        }
        if(i.isTouchListener && i.method.toString().contains("Lcom/fyber/inneractive/sdk") && s.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)"))
        {
            return new ViewTouchHook(i, "View.OnTouchListener onTouch", false);
        }
        if(i.isWebView && i.isTouchTracked && s.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
        {
            return new WebViewTouchHook(i, "WebView dispatchTouchEvent", false);
        }
        if(i.interceptsTouch && i.method.toString().contains("Lcom/amazon/device/ads") && s.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)"))
        {
            return new ViewGroupTouchHook(i, "ViewGroup onInterceptTouchEvent");
        }
        // Registry entries are consulted only after every component-specific hook has been ruled
        // out.
        ExecutionInfo j = PartialsRegistry.getInstance().findExecution(i.method);
        if(j != null)
        {
            return new ProxyMethodHook(i, j);
        }
        // Falls back to a registered signature whose class matches this method's class.
        String mi = findSuperOverride(i.method);
        if(mi != null) {
            ExecutionInfo j2 = PartialsRegistry.getInstance().findExecutionBySignature(mi);
            return new ProxyMethodHook(i, j2);
        }

        return null;
    }

    protected MethodHook(InstrumentationContext i)
    {
        this(i, true, true);
    }

    /**
     * The byte argument is ignored; this behaves exactly like the one-argument constructor.
     */
    protected MethodHook(InstrumentationContext i, byte unused)
    {
        this(i, true, true);
    }

    /**
     * Frame layout: registers 0..registerCount-1 are scratch for the hook, followed by 'this' for
     * instance methods and then the parameters. For example, 5 scratch, 3 parameter registers and
     * an instance method give a frame of 9.
     */
    public final MethodImplementation instrument()
    {
        if(passThrough)
        {
            return context.method.getImplementation();
        }
        registerCount = extraRegisters();
        frameSize = computeRegisters(registerCount);
        MethodFrame s = new MethodFrame(this, context.method, registerCount);
        CodeEmitter m = new CodeEmitter(context.classDef);
        String ci = context.sdkName;
        ClassDef ci2 = context.classDef;
        Method m2 = context.method;
        String s1 = (new StringBuilder()).append(ci2.getType()).append("->").append(m2.getName()).append(SignatureUtils.buildDescriptor(m2.getParameterTypes(), m2.getReturnType())).toString();
        m.logWithTag(ci, (new StringBuilder()).append("Execution> ").append(s1).toString());
        // Register 0 is loaded with the SDK name only after the prologue, so prologue code cannot
        // expect register 0 to keep its value.
        emitPrologue(m, s);
        m.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.sdkName)));
        emitInvoke(m, s, registerCount);
        InstrumentationLog.getInstance().recordWeaving(context.classDef.getType(), context.method, context.sdkName, WeavingType.EXECUTION, tag);
        // frameSize must match computeRegisters, or the invoke range would address registers
        // outside the frame.
        return new ImmutableMethodImplementation(frameSize, m.getInstructions(), null, null);
    }

    /**
     * Only the public, private, protected and static bits are carried over; every other access
     * flag is dropped. Parameters are named p0, p1, … in declaration order.
     */
    public final Method buildDefinition(MethodImplementation m)
    {
        if(passThrough)
        {
            return null;
        }
        boolean flag = AccessFlags.STATIC.isSet(context.method.getAccessFlags());
        boolean flag1 = AccessFlags.PUBLIC.isSet(context.method.getAccessFlags());
        boolean flag2 = AccessFlags.PROTECTED.isSet(context.method.getAccessFlags());
        boolean flag3 = AccessFlags.PRIVATE.isSet(context.method.getAccessFlags());
        List list = new ArrayList();
        int i = 0;
        for (CharSequence charsequence : context.method.getParameterTypes())
        {
            list.add(new ImmutableMethodParameter(charsequence.toString(), null, (new StringBuilder()).append("p").append(i).toString()));
            i++;
        }
        int j = (flag1 ? AccessFlags.PUBLIC.getValue() : 0) | (flag3 ? AccessFlags.PRIVATE.getValue() : 0) | (flag2 ? AccessFlags.PROTECTED.getValue() : 0) | (flag ? AccessFlags.STATIC.getValue() : 0);
        return new ImmutableMethod(context.method.getDefiningClass(), hookName, list, context.method.getReturnType(), j, context.method.getAnnotations(), new ImmutableMethodImplementation(m.getRegisterCount(), m.getInstructions(), m.getTryBlocks(), m.getDebugItems()));
    }

    /**
     * Adds one register for 'this' on instance methods, because only static methods have no
     * receiver.
     */
    private int computeRegisters(int i)
    {
        int j = !AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 1 : 0;
        return i + SignatureUtils.getParameterRegisterCount(context.method) + j;
    }

    /**
     * This is the new frame size minus getRegisterCount of the given method. A frame of 9 against
     * a count of 4 gives 5.
     */
    @Override
    protected final int getRegisterShift(Method m)
    {
        return computeRegisters(registerCount) - getRegisterCount(m);
    }

    /**
     * Parameters occupy the top of the frame, starting at registerCount, so one range invoke
     * passes 'this' and every argument unchanged. Private instance methods use invoke-direct
     * because Dalvik does not dispatch them virtually.
     */
    protected void emitInvoke(CodeEmitter m, MethodFrame s, int j)
    {
        int i = !AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 1 : 0;
        boolean flag = AccessFlags.PRIVATE.isSet(context.method.getAccessFlags());
        List list = new ArrayList();
        int k = 0;
        for (CharSequence charsequence : context.method.getParameterTypes())
        {
            list.add(new ImmutableMethodParameter(charsequence.toString(), null, (new StringBuilder()).append("p").append(k).toString()));
            k++;
        }

        ImmutableMethodReference r = new ImmutableMethodReference(context.method.getDefiningClass(), hookName, list, context.method.getReturnType());
        Opcode opcode = (i != 0) ? (flag ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_VIRTUAL_RANGE) : Opcode.INVOKE_STATIC_RANGE;
        Instruction invoke = ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(opcode, registerCount, SignatureUtils.getParameterRegisterCount(context.method) + i, r);
        m.addInstruction(invoke);
        emitResultHandling(m, r, instructions, 2, false);
        emitReturn(m, instructions, context.method.getReturnType(), 2);
    }

    /**
     * Returns the first registered signature whose class matches under classMatches, in the order
     * getSignaturesFor yields them, or null.
     */
    private static String findSuperOverride(Method m)
    {
        String pt2 = SignatureUtils.toJavaName(m.getDefiningClass());
        for (String si : PartialsRegistry.getInstance().getSignaturesFor(m)) {
            String pt1 = SignatureUtils.toJavaName(SignatureUtils.getClassFromSignature(si));
            if(classMatches(pt1, pt2)) {
                return si;
            }
        }
        return null;
    }

    /**
     * Default number of scratch registers below the receiver and parameters; subclasses override
     * this to reserve more.
     */
    protected int extraRegisters()
    {
        return 5;
    }

    protected void emitPrologue(CodeEmitter m, MethodFrame s)
    {
    }
}
