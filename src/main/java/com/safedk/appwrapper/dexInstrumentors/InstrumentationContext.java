package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

import belnodor.partials.LifecycleTarget;

/**
 * What hooks and rewriters know about the method being instrumented: its class, the SDK the class
 * belongs to ("" for none), and which framework types the class extends or implements.
 */
public class InstrumentationContext {
    public ClassDef classDef;
    public Method method;
    public String sdkName = "";
    public String classType;
    public LifecycleTarget target;
    public String identifier = "";
    public boolean isActivity;
    public boolean isService;
    public boolean isReceiver;
    public boolean isContentProvider;
    public boolean isWebViewClient;
    public boolean isCompletionListener;
    public boolean isClickListener;
    public boolean isTouchListener;
    public boolean isWebView;
    public boolean isTouchTracked;
    public boolean interceptsTouch;
}
