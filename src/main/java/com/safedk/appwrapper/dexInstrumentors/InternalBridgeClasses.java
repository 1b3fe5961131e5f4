package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;

import belnodor.util.SignatureUtils;

/**
 * The generated bridge classes placed in an offspring's own package, for offspring constructors
 * that the public bridge classes may not call. They are written with the instrumented dex.
 */
public final class InternalBridgeClasses {
    private static InternalBridgeClasses instance;
    private final Map<String, Set<Method>> methodsByClass = new LinkedHashMap<String, Set<Method>>();

    public static InternalBridgeClasses getInstance() {
        if (instance == null) {
            instance = new InternalBridgeClasses();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * The bridge class in the offspring's package for the given SDK name, e.g. "La/b/Foo;" and
     * "a.b" give "La/b/a_b_InternalBridge;".
     */
    public static String getBridgeClassName(String offspringType, String sdkName) {
        String offspring = SignatureUtils.toInternalName(offspringType);
        return "L" + offspring.substring(0, offspring.lastIndexOf('/') + 1) + sdkName.replace('.', '_') + "_InternalBridge;";
    }

    /**
     * A method with the name and descriptor of one already added is not added again.
     */
    public void addMethod(String className, Method method) {
        methodsByClass.computeIfAbsent(className, k -> new LinkedHashSet<Method>()).add(method);
    }

    /**
     * One public class under java.lang.Object per bridge class name, holding its methods.
     */
    public List<ClassDef> getClasses() {
        List<ClassDef> classes = new ArrayList<ClassDef>();
        for (Map.Entry<String, Set<Method>> bridge : methodsByClass.entrySet()) {
            classes.add(new ImmutableClassDef(bridge.getKey(), AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;",
                    null, null, null, null, bridge.getValue()));
        }
        return classes;
    }
}
