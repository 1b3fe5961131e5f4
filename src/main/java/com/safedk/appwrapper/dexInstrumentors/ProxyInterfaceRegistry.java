package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;

import belnodor.util.SignatureUtils;

/**
 * The generated classes that hold call proxies which cannot go on the instrumented class itself
 * (an interface, or a call on a class it may not reach). They are written with the instrumented
 * dex through getClasses.
 */
public final class ProxyInterfaceRegistry {
    private static ProxyInterfaceRegistry instance;
    private final Map<String, Map<String, Method>> methodsByClass = new LinkedHashMap<String, Map<String, Method>>();

    public static ProxyInterfaceRegistry getInstance() {
        if (instance == null) {
            instance = new ProxyInterfaceRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * The proxy class in the instrumented class's package, named after the mapped class when there
     * is one, e.g. "La/b/Foo;" and "Ads" give "La/b/SafeDKProxyAds;".
     */
    public String getProxyInterface(String instrumentedClassType, String mappedClass) {
        String className = SignatureUtils.toInternalName(instrumentedClassType);
        return "L" + className.substring(0, className.lastIndexOf('/') + 1) + "SafeDKProxy" + mappedClass.replace('.', '_') + ";";
    }

    /**
     * A method with the name and descriptor of one already registered is not added again.
     */
    public void registerInterfaceMethod(String proxyClassName, Method method) {
        methodsByClass.computeIfAbsent(proxyClassName, k -> new LinkedHashMap<String, Method>())
                .putIfAbsent(SignatureUtils.getNameAndDescriptor(method), method);
    }

    /**
     * One public class under java.lang.Object per proxy class name, holding its methods.
     */
    public List<ClassDef> getClasses() {
        List<ClassDef> classes = new ArrayList<ClassDef>();
        for (Map.Entry<String, Map<String, Method>> proxy : methodsByClass.entrySet()) {
            classes.add(new ImmutableClassDef(proxy.getKey(), AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;",
                    null, null, null, null, proxy.getValue().values()));
        }
        return classes;
    }
}
