/*
 * Rewrites a method for dex instrumentation. create picks a hook subclass from the context's
 * component flags and the method's name-and-parameter key, or a ProxyMethodHook when the partials
 * registry has an execution for the method. For a recording hook, instrument replaces the body
 * with a stub that logs the call, runs the prologue, loads the SDK name into register 0 and calls
 * a renamed copy of the method. buildDefinition produces that copy from the original
 * implementation, and both use hookName so the stub and the copy stay paired.
 */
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

public abstract class MethodHook extends CodeUtils
{
    protected ImmutableInstructionFactory instructionFactory;
    protected InstrumentationContext context;
    /**
     * Label passed to recordWeaving when instrument finishes.
     */
    String tag;

    // When set, the original method implementation is left untouched
    private boolean passThrough;

    /**
     * Number of scratch registers placed below the receiver and arguments in the stub. instrument
     * sets it from extraRegisters before building the MethodFrame, because getRegisterShift reads
     * it.
     */
    private int registerCount;
    /**
     * Total registers of the stub: the scratch registers, the argument registers, and one more for
     * the receiver of an instance method.
     */
    private int frameSize;

    // Name of the generated hook method
    private String hookName;

    /**
     * partial asks PartialTracker to track the context's SDK, which happens only for a non-empty
     * SDK name. record false makes the hook pass-through, so instrument returns the original body
     * and buildDefinition returns null.
     */
    protected MethodHook(InstrumentationContext context, boolean partial, boolean record)
    {
        this.instructionFactory = ImmutableInstructionFactory.INSTANCE;
        this.context = context;
        Method method = context.method;
        // buildDefinition uses this name for the copied method and emitInvoke uses it for the call
        // target.
        hookName = buildHookName(null, method.getDefiningClass(), method.getName(), SignatureUtils.getMethodDescriptor(method));
        passThrough = !record;
        if(partial && !context.sdkName.isEmpty())
        {
            PartialTracker.getInstance().track(context.sdkName, true);
        }
    }

    /**
     * The component hooks are tried first, then the listener and touch cases, then a registry
     * execution for the method itself, and last one found through a matching superclass signature.
     * Returns null when nothing applies, so callers must handle having no hook.
     */
    public static MethodHook create(InstrumentationContext context)
    {
        // Key is the name followed by the parameter list without the return type, e.g.
        // onCreate(Landroid/os/Bundle;).
        String key = SignatureUtils.getNameAndParams(context.method);
        if(context.isActivity)
        {
            if(key.equals("onCreate(Landroid/os/Bundle;)"))
            {
                return new ActivityIntentHook(context);
            } else
            if(key.equals("onNewIntent(Landroid/content/Intent;)"))
            {
                return new ActivityRefHook(context);
            } else
            if(key.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
            {
                return new TouchHook(context, "Activity dispatchTouchEvent", false, "activityOnTouch");
            }
        }
        if(context.isService)
        {
            // onStartCommand, onHandleIntent and onBind all get the same ServiceStartHook.
            if(key.equals("onStartCommand(Landroid/content/Intent;II)"))
            {
                return new ServiceStartHook(context);
            }
            if(key.equals("onHandleIntent(Landroid/content/Intent;)"))
            {
                return new ServiceStartHook(context);
            }
            if(key.equals("onBind(Landroid/content/Intent;)"))
            {
                return new ServiceStartHook(context);
            }
        }
        if(context.isReceiver)
        {
            if(key.equals("onReceive(Landroid/content/Context;Landroid/content/Intent;)"))
            {
                return new ReceiverHook(context);
            }
        }
        if(context.isContentProvider)
        {
            if(key.equals("onCreate()"))
            {
                return new ContentProviderHook(context);
            }
        }
        if(context.isWebViewClient)
        {
            if(key.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new ResourceLoadedHook(context, "WebViewClient onLoadResource", false);
            } else
            if(key.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new WebViewResponseHook(context, "WebViewClient shouldInterceptRequest", false);
            } else
            if(key.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)"))
            {
                return new WebViewResponseHeadersHook(context, "WebViewClient shouldInterceptRequestWithHeaders", false);
            } else
            if(key.equals("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                return new PageFinishedHook(context, "WebViewClient onPageFinished", false);
            }
        }
        if(context.isCompletionListener && key.equals("onCompletion(Landroid/media/MediaPlayer;)"))
        {
            return new VideoCompletedHook(context, "MediaPlayer.OnCompletionListener onCompletion", false);
        }
        // The click, touch-listener and intercept-touch hooks apply only when the method's string
        // form contains the given package path, so other classes with the same method are not
        // hooked.
        if(context.isClickListener && context.method.toString().contains("Lcom/fyber/inneractive/sdk") && key.equals("onClick(Landroid/view/View;)"))
        {
            return new ViewClickHook(context, "View.OnClickListener onClick", false);
        }
        if(context.isTouchListener && context.method.toString().contains("Lcom/fyber/inneractive/sdk") && key.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)"))
        {
            return new ViewTouchHook(context, "View.OnTouchListener onTouch", false);
        }
        if(context.isWebView && context.isTouchTracked && key.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
        {
            return new WebViewTouchHook(context, "WebView dispatchTouchEvent", false);
        }
        if(context.interceptsTouch && context.method.toString().contains("Lcom/amazon/device/ads") && key.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)"))
        {
            return new ViewGroupTouchHook(context, "ViewGroup onInterceptTouchEvent");
        }
        // A direct execution for this method takes priority over one found through a superclass
        // signature.
        ExecutionInfo execution = PartialsRegistry.getInstance().findExecution(context.method);
        if(execution != null)
        {
            return new ProxyMethodHook(context, execution);
        }
        // The signature comes from a class that classMatches pairs with this method's class, and
        // the execution is looked up by that signature.
        String overrideSignature = findSuperOverride(context.method);
        if(overrideSignature != null) {
            ExecutionInfo overrideExecution = PartialsRegistry.getInstance().findExecutionBySignature(overrideSignature);
            return new ProxyMethodHook(context, overrideExecution);
        }

        return null;
    }

    protected MethodHook(InstrumentationContext context)
    {
        this(context, true, true);
    }

    /**
     * Steps run in a fixed order because the MethodFrame, the invoke's first register and
     * getRegisterShift all derive from registerCount. Example: an instance method whose arguments
     * take 3 registers gets 5 scratch registers, so frameSize is 5 + 3 + 1 = 9 and the receiver
     * sits in register 5.
     */
    public final MethodImplementation instrument()
    {
        if(passThrough)
        {
            return context.method.getImplementation();
        }
        registerCount = extraRegisters();
        frameSize = computeRegisters(registerCount);
        MethodFrame frame = new MethodFrame(this, context.method, registerCount);
        CodeEmitter emitter = new CodeEmitter(context.classDef);
        Method method = context.method;
        String signature = context.classDef.getType() + "->" + method.getName() + SignatureUtils.buildDescriptor(method.getParameterTypes(), method.getReturnType());
        emitter.logWithTag(context.sdkName, "Execution> " + signature);
        emitPrologue(emitter, frame);
        // Register 0 is a scratch register, so loading the SDK name there leaves the receiver and
        // arguments intact.
        emitter.addInstruction(instructionFactory.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.sdkName)));
        emitInvoke(emitter, frame, registerCount);
        InstrumentationLog.getInstance().recordWeaving(context.classDef.getType(), context.method, context.sdkName, WeavingType.EXECUTION, tag);
        // The stub has no try blocks or debug items; those stay with the copy built by
        // buildDefinition.
        return new ImmutableMethodImplementation(frameSize, emitter.getInstructions(), null, null);
    }

    /**
     * Builds the renamed copy that the stub calls, with the same class, parameter types (named p0,
     * p1, ...), return type and annotations, and the given implementation. Only the public,
     * private, protected and static flags are carried over.
     */
    public final Method buildDefinition(MethodImplementation implementation)
    {
        if(passThrough)
        {
            return null;
        }
        boolean isStatic = AccessFlags.STATIC.isSet(context.method.getAccessFlags());
        boolean isPublic = AccessFlags.PUBLIC.isSet(context.method.getAccessFlags());
        boolean isProtected = AccessFlags.PROTECTED.isSet(context.method.getAccessFlags());
        boolean isPrivate = AccessFlags.PRIVATE.isSet(context.method.getAccessFlags());
        List parameters = new ArrayList();
        int i = 0;
        for (CharSequence parameterType : context.method.getParameterTypes())
        {
            parameters.add(new ImmutableMethodParameter(parameterType.toString(), null, "p" + i));
            i++;
        }
        int accessFlags = (isPublic ? AccessFlags.PUBLIC.getValue() : 0) | (isPrivate ? AccessFlags.PRIVATE.getValue() : 0) | (isProtected ? AccessFlags.PROTECTED.getValue() : 0) | (isStatic ? AccessFlags.STATIC.getValue() : 0);
        return new ImmutableMethod(context.method.getDefiningClass(), hookName, parameters, context.method.getReturnType(), accessFlags, context.method.getAnnotations(), new ImmutableMethodImplementation(implementation.getRegisterCount(), implementation.getInstructions(), implementation.getTryBlocks(), implementation.getDebugItems()));
    }

    private int computeRegisters(int scratchRegisterCount)
    {
        int receiverRegisters = !AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 1 : 0;
        return scratchRegisterCount + SignatureUtils.getParameterRegisterCount(context.method) + receiverRegisters;
    }

    /**
     * Gives how far the original registers move in the enlarged frame: the new total minus the
     * count getRegisterCount reports for the original method.
     */
    @Override
    protected final int getRegisterShift(Method method)
    {
        return computeRegisters(registerCount) - getRegisterCount(method);
    }

    /**
     * Passes the receiver and arguments as one range starting at registerCount, the first register
     * after the scratch ones. It reads the field rather than the scratchRegisterCount argument,
     * which hold the same value when called from instrument. Register 2 then receives the result,
     * which is returned.
     */
    protected void emitInvoke(CodeEmitter emitter, MethodFrame frame, int scratchRegisterCount)
    {
        int receiverRegisters = !AccessFlags.STATIC.isSet(context.method.getAccessFlags()) ? 1 : 0;
        boolean isPrivate = AccessFlags.PRIVATE.isSet(context.method.getAccessFlags());
        List parameters = new ArrayList();
        int k = 0;
        for (CharSequence parameterType : context.method.getParameterTypes())
        {
            parameters.add(new ImmutableMethodParameter(parameterType.toString(), null, "p" + k));
            k++;
        }

        ImmutableMethodReference hookMethod = new ImmutableMethodReference(context.method.getDefiningClass(), hookName, parameters, context.method.getReturnType());
        // Static methods use invoke-static, private instance methods invoke-direct, and other
        // instance methods invoke-virtual, all in range form.
        Opcode opcode = (receiverRegisters != 0) ? (isPrivate ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_VIRTUAL_RANGE) : Opcode.INVOKE_STATIC_RANGE;
        Instruction invoke = instructionFactory.makeInstruction3rc(opcode, registerCount, SignatureUtils.getParameterRegisterCount(context.method) + receiverRegisters, hookMethod);
        emitter.addInstruction(invoke);
        emitResultHandling(emitter, hookMethod, instructionFactory, 2, false);
        emitReturn(emitter, instructionFactory, context.method.getReturnType(), 2);
    }

    /**
     * Returns the first registry signature whose class classMatches accepts against the method's
     * defining class, with both compared as Java names. Returns null when none matches.
     */
    private static String findSuperOverride(Method method)
    {
        String className = SignatureUtils.toJavaName(method.getDefiningClass());
        for (String signature : PartialsRegistry.getInstance().getSignaturesFor(method)) {
            String signatureClass = SignatureUtils.toJavaName(SignatureUtils.getClassType(signature));
            if(classMatches(signatureClass, className)) {
                return signature;
            }
        }
        return null;
    }

    /**
     * instrument and emitInvoke write registers 0 and 2, so an override returning fewer than 3
     * would place them over the receiver or arguments.
     */
    protected int extraRegisters()
    {
        return 5;
    }

    /**
     * Runs after the log call and before the SDK name is loaded into register 0.
     */
    protected void emitPrologue(CodeEmitter emitter, MethodFrame frame)
    {
    }
}
