package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.MethodReference;

import belnodor.util.SignatureUtils;

import lombok.SneakyThrows;

/**
 * Utility class for logging of classes seen and classes weaved.
 */
public final class InstrumentationLog {
    /**
     * Singleton instance.
     */
    private static InstrumentationLog instance = null;

    /**
     * Records if the log is enabled or not.
     */
    private boolean enabled = false;

    /**
     * Output location.
     */
    private File outputDir;

    /**
     * Output file for classes record.
     */
    private FileOutputStream classesStream = null;

    /**
     * Output file for weaving records.
     */
    private FileOutputStream weavingStream = null;

    /**
     * Private constructor.
     */
    private InstrumentationLog() {
        // The directory is read once, so a changed output directory only takes effect after
        // reset().
        this.outputDir = new File(AppWrapper.getOutputDirectory());
    }

    /**
     * Get instance routine.
     *
     * @return Log instance.
     */
    public static InstrumentationLog getInstance() {
        if (instance == null) {
            instance = new InstrumentationLog();
        }
        return instance;
    }

    /**
     * Discards the singleton instance.
     */
    public static void reset() {
        // The next getInstance builds a fresh, disabled instance. Streams of the discarded
        // instance are not closed here.
        instance = null;
    }

    /**
     * Set enabled status.
     *
     * @param enabled: desired setting.
     */
    public final void setEnabled(boolean enabled) {
        // Must be set before openFiles. Enabling later leaves the streams null, and the first
        // record write then throws NullPointerException, which the record does not catch.
        this.enabled = enabled;
    }

    /**
     * Open the output files and write their headers.
     */
    public final void openFiles() throws FileNotFoundException {
        if (this.enabled) {
            // FileOutputStream truncates an existing file. If the second open fails, the first
            // stream stays open with its header written.
            this.classesStream = new FileOutputStream(this.outputDir.getAbsolutePath() + File.separator + "iclasses.csv");
            new ClassRecord(this).writeHeader(this.classesStream);
            this.weavingStream = new FileOutputStream(this.outputDir.getAbsolutePath() + File.separator + "iweaving.csv");
            new WeavingRecord(this).writeHeader(this.weavingStream);
        }
    }

    /**
     * Flushes and closes the output files, rethrowing the last I/O error.
     */
    @SneakyThrows
    public final void closeFiles() {
        if (this.enabled) {
            // Both streams are attempted even when the first fails; only the last IOException
            // survives to be thrown.
            IOException lastError = null;
            for (FileOutputStream outputStream : Arrays.asList(this.classesStream, this.weavingStream)) {
                try {
                    // If openFiles never ran, the stream is null and this throws
                    // NullPointerException, which is not caught here.
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ix) {
                    lastError = ix;
                }
            }
            if (lastError != null) {
                // SneakyThrows lets this checked exception escape without a throws clause.
                throw lastError;
            }
        }
    }

    /**
     * Records a class processed by the program into the iclasses.csv file.
     *
     * @param className:        class name.
     * @param superName:        name of super class.
     * @param sdk:              SDK of the class.
     * @param isActivity:       is the class a subclass of Activity
     * @param isLauncherActivity: is the class the main activity
     * @param isService:        is the class a subclass of Service
     * @param isReceiver:       is the class a subclass of BroadcastReceiver
     * @param isView:           is the class a subclass of View?
     * @param isWebView:        is the class a subclass of WebView?
     * @param isWebViewClient:  is the class a subclass of WebViewClient?
     * @param isAppClass:       is the class local to the app?
     * @param isProvider:       is the class a subclass of Provider?
     * @param isFragment:       is the class a subclass of Fragment?
     * @param isActivityLifecycleCallbacks: is the class a subclass of Application.ActivityLifecycleCallbacks
     * @param isOnItemClickListener: does the class implement onItemClick
     * @param isOnClickListener: does the class implement onClick
     * @param isOnTouchListener: does the class implement onTouch
     * @param isOnLongClickListener: does the class implement onLongClick
     */
    public final void recordClass(String className, String superName, String sdk, boolean isActivity, boolean isLauncherActivity,
                            boolean isService, boolean isReceiver, boolean isView, boolean isWebView, boolean isWebViewClient,
                            boolean isAppClass, boolean isProvider, boolean isFragment, boolean isActivityLifecycleCallbacks,
                            boolean isOnItemClickListener, boolean isOnClickListener, boolean isOnTouchListener, boolean isOnLongClickListener) {
        // A disabled log builds no record at all.
        if (!this.enabled) return;
        ClassRecord record = new ClassRecord(this);
        record.name = className;
        record.superName = superName;
        record.sdk = sdk;
        record.isActivity = isActivity;
        record.isLauncherActivity = isLauncherActivity;
        record.isService = isService;
        record.isReceiver = isReceiver;
        record.isView = isView;
        record.isWebView = isWebView;
        record.isWebViewClient = isWebViewClient;
        record.isAppClass = isAppClass;
        record.isProvider = isProvider;
        record.isFragment = isFragment;
        record.isActivityLifecycleCallbacks = isActivityLifecycleCallbacks;
        record.isOnItemClickListener = isOnItemClickListener;
        record.isOnClickListener = isOnClickListener;
        record.isOnTouchListener = isOnTouchListener;
        record.isOnLongClickListener = isOnLongClickListener;

        // Write it.
        record.writeRecord(this.classesStream);
    }

    /**
     * Private helper routine for logging class changes.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         method owning the weaving operation.
     * @param sdk:            sdk of the class
     * @param weavingType:    type of operation being performed.
     * @param instrumentedClassName: class of instrumented item.
     * @param instrumentedMemberSig: member of instrumented item.
     * @param details:        details of the change.
     */
    private void writeWeavingRecord(String className, String method, String sdk, WeavingType weavingType, String instrumentedClassName, String instrumentedMemberSig, String details) {
        if (!this.enabled) return;
        WeavingRecord record = new WeavingRecord(this);

        record.containingClass = className;
        record.containingMethod = method;
        record.sdk = sdk;
        record.weavingType = weavingType;
        record.calledClass = instrumentedClassName;
        record.calledMember = instrumentedMemberSig;
        record.details = details;
        record.writeRecord(this.weavingStream);
    }

    /**
     * Records a weaving action without a called member.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         item whose description is written as the containing method.
     * @param sdk:            value written to the SDK column.
     * @param weavingType:    type of operation being performed.
     * @param details:        details of the change.
     */
    public final void recordWeaving(String className, Method method, String sdk, WeavingType weavingType, String details) {
        String containingMethod = SignatureUtils.getNameAndDescriptor(method);

        // Only this variant passes details through; the other record methods write null details.
        this.writeWeavingRecord(className, containingMethod, sdk, weavingType, null, null, details);
    }

    /**
     * Records a constructor weaving action.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         item whose description is written as the containing method.
     * @param sdk:            value written to the SDK column.
     * @param ref:            method signature operated on.
     * @param details:        unused.
     */
    public final void recordConstructorWeaving(String className, Method method, String sdk, MethodReference ref, String details) {
        String containingMethod = SignatureUtils.getNameAndDescriptor(method);
        // ref.getDefiningClass() fills the Called Class column and SignatureUtils.getNameAndDescriptor(ref)
        // fills the Called Method or Field column.
        String instrumented = SignatureUtils.getNameAndDescriptor(ref);

        this.writeWeavingRecord(className, containingMethod, sdk, WeavingType.CTOR, ref.getDefiningClass(), instrumented, null);
    }

    /**
     * Records a method call weaving action.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         item whose description is written as the containing method.
     * @param sdk:            value written to the SDK column.
     * @param ref:            method signature operated on.
     * @param details:        unused.
     */
    public final void recordMethodWeaving(String className, Method method, String sdk, MethodReference ref, String details) {
        String containingMethod = SignatureUtils.getNameAndDescriptor(method);
        
        this.writeWeavingRecord(className, containingMethod, sdk, WeavingType.METHOD, ref.getDefiningClass(), SignatureUtils.getNameAndDescriptor(ref), null);
    }

    /**
     * Records param null protection in the weaving log.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         item whose description is written as the containing method.
     * @param sdk:            value written to the SDK column.
     * @param ref:            method signature operated on.
     * @param details:        unused.
     */
    public final void recordParamNotNullWeaving(String className, Method method, String sdk, MethodReference ref, String details) {
        String containingMethod = SignatureUtils.getNameAndDescriptor(method);

        this.writeWeavingRecord(className, containingMethod, sdk, WeavingType.PARAMNOTNULL, ref.getDefiningClass(), SignatureUtils.getNameAndDescriptor(ref), null);
    }

    /**
     * Records a partial weaving event.
     *
     * @param className:      class owning the weaving operation.
     * @param method:         item whose description is written as the containing method.
     * @param sdk:            value written to the SDK column.
     * @param extraInfo:      extra weaving information.
     * @param ref:            method signature operated on.
     * @param details:        unused.
     */
    public final void recordPartialWeaving(String className, Method method, String sdk, String extraInfo, MethodReference ref, String details) {
        String containingMethod = SignatureUtils.getNameAndDescriptor(method);

        // The Weaving Type column shows the string form of the value returned by withDetails.
        this.writeWeavingRecord(className, containingMethod, sdk, WeavingType.PARTIAL.withDetails(extraInfo), ref.getDefiningClass(), SignatureUtils.getNameAndDescriptor(ref), null);
    }
}
