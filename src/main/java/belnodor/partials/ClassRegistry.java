/*
 * Keeps one map from slash-form class names to ClassInfo records and answers type questions by
 * walking superclass names through it. Subclass checks fall back to ExclusionList once the chain
 * reaches an unregistered class. Interface checks see only what registered classes declare. The
 * map is filled through register and kept until resetInstance drops the instance.
 */
package belnodor.partials;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.safedk.appwrapper.dexInstrumentors.ExclusionList;

import belnodor.config.TargetNames;
import belnodor.util.SignatureUtils;

public final class ClassRegistry
{

    /**
     * Keyed by slash-form name; register replaces any earlier record with the same name.
     */
    HashMap<String, ClassInfo> classes;
    private static ClassRegistry instance;

    private ClassRegistry()
    {
        classes = new HashMap();
    }

    /**
     * Created on the first call; after resetInstance the next call starts with an empty map.
     */
    public static ClassRegistry getInstance()
    {
        if(instance == null)
        {
            instance = new ClassRegistry();
        }
        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }

    public final void register(ClassInfo info)
    {
        classes.put(info.getClassName(), info);
    }

    public final HashMap<String, ClassInfo> getClasses()
    {
        return classes;
    }

    public final ClassInfo findClass(String className)
    {
        return classes.get(className);
    }

    /**
     * Example: "android.app.Activity" is looked up as "android/app/Activity", and slash names pass
     * through unchanged.
     */
    public final ClassInfo getClassByDotName(String className)
    {
        return classes.get(className.replace('.', '/'));
    }

    public final boolean isActivity(String className)
    {
        return isSubclassOf(className, "android/app/Activity");
    }

    public final boolean isService(String className)
    {
        return isSubclassOf(className, "android/app/Service");
    }

    public final boolean isJobService(String className)
    {
        return isSubclassOf(className, "android/app/job/JobService");
    }

    public final boolean isBroadcastReceiver(String className)
    {
        return isSubclassOf(className, "android/content/BroadcastReceiver");
    }

    public final boolean isContentProvider(String className)
    {
        return isSubclassOf(className, "android/content/ContentProvider");
    }

    public final boolean isFragment(String className)
    {
        return isSubclassOf(className, "android/app/Fragment");
    }

    /**
     * The superclass to test against comes from TargetNames.
     */
    public final boolean isSubclassOfTarget(String className)
    {
        return isSubclassOf(className, TargetNames.getSubclassTarget());
    }

    public final boolean isView(String className)
    {
        return isSubclassOf(className, "android/view/View");
    }

    public final boolean isWebView(String className)
    {
        return isSubclassOf(className, "android/webkit/WebView");
    }

    public final boolean isWebViewClient(String className)
    {
        return isSubclassOf(className, "android/webkit/WebViewClient");
    }


    /**
     * Only the named class itself is checked, not its superclasses; an unregistered class gives
     * false.
     */
    public static boolean hasInterceptTouch(String name)
    {
        ClassInfo info = ClassRegistry.getInstance().findClass(name);
        if(info != null) {
            return info.hasMethodNamed("onInterceptTouchEvent");
        }
        return false;
    }

    public final boolean isActivityLifecycleCallbacks(String className)
    {
        return implementsInterface(className, "android/app/Application$ActivityLifecycleCallbacks");
    }

    /**
     * Goes straight to ExclusionList without consulting the registry.
     */
    public static boolean isSubclassOfView(String className)
    {
        return ExclusionList.getInstance().isSubclass("android.view.View", SignatureUtils.toJavaName(className));
    }

    /**
     * True when className, a superclass of it, or an interface reached from them is one of the four adapter
     * interfaces.
     */
    public final boolean isAdNetworkAdapter(String className)
    {
        Set adapterInterfaces = new HashSet(Arrays.asList(new String[] {
            "com/google/ads/mediation/MediationAdapter", "com/google/ads/mediation/CustomEvent", "com/google/android/gms/ads/mediation/MediationAdapter", "com/google/android/gms/ads/mediation/CustomEvent"
        }));
        Set classNames = new HashSet(Arrays.asList(new String[] {
            className
        }));
        // hasAnyMatch also follows the interfaces it meets, so a registered interface extending
        // one of the four also counts.
        return hasAnyMatch(classNames, adapterInterfaces);
    }

    /**
     * Checks whether any superclass declares a trusted method with the given name
     */
    public static boolean hasTrustedSuperMethod(ClassInfo info, String name)
    {
        if(info.getSuperName() == null) {
            return false;
        }
        // The class itself is skipped. The search starts at its superclass and matches by name
        // alone, whatever the parameters.
        ClassInfo superInfo = ClassRegistry.getInstance().findClass(info.getSuperName());
        while(superInfo != null) {
            Iterator methods = superInfo.getMethods().iterator();
            boolean declaresTrusted = false;
            while(methods.hasNext()) {
                MethodEntry entry = (MethodEntry)methods.next();
                if(entry.getName().equals(name) && entry.isTrusted()) {
                    declaresTrusted = true;
                    break;
                }
            }
            if(declaresTrusted) {
                return true;
            }
            // The walk ends at the first superclass that is not registered.
            superInfo = ClassRegistry.getInstance().findClass(superInfo.getSuperName());
        }
        return false;
    }

    /**
     * superClass must use slashes. Registered classes are walked first. When the chain leaves the
     * registry, ExclusionList decides for the last superclass name seen. For an unregistered className,
     * ExclusionList decides for className itself.
     */
    private boolean isSubclassOf(String className, String superClass)
    {
        if(className.equals(superClass))
        {
            return true;
        } else
        {
            String lastSuperName = null;
            ClassInfo info = getClassByDotName(className);
            if(info == null)
            {
                return(className.equals(superClass)
                       || ExclusionList.getInstance().isSubclass(SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(superClass)), SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(className))));
            }
            for(; info != null; info = findClass(lastSuperName))
            {
                // Example: with A extends B and B extends android/app/Activity, both registered,
                // checking A compares B first, then returns true at B's record.
                if(info.getSuperName().equals(superClass))
                {
                    return true;
                }
                lastSuperName = info.getSuperName();
            }

            // Reached when the last registered record's superclass is unregistered; ExclusionList
            // then tests that name against superClass, both in Java form.
            return(lastSuperName != null
                   && ExclusionList.getInstance().isSubclass(SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(superClass)), SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(lastSuperName))));
        }
    }

    /**
     * Only the interfaces each class in the superclass chain declares directly are checked. An
     * interface that merely extends interfaceName does not count, unlike in hasAnyMatch.
     */
    private boolean implementsInterface(String className, String interfaceName)
    {
        ClassInfo info;
        for(info = getClassByDotName(className); info != null; info = findClass(info.getSuperName()))
        {
            if(info.getInterfaces().contains(interfaceName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks each name's registered superclass chain for a direct target interface and gathers
     * every other interface seen. Those gathered names are then searched the same way, so a
     * registered interface that extends a target is found. Unregistered names add nothing.
     */
    private boolean hasAnyMatch(Set classNames, Set targetInterfaces)
    {
        Set seenInterfaces = new HashSet();
        for(Iterator iterator = classNames.iterator(); iterator.hasNext();)
        {
            for(ClassInfo info = getClassByDotName((String)iterator.next()); info != null; info = findClass(info.getSuperName()))
            {
                Iterator interfaceIterator = info.getInterfaces().iterator();
                while(interfaceIterator.hasNext())
                {
                    String interfaceName = (String)interfaceIterator.next();
                    if(targetInterfaces.contains(interfaceName))
                    {
                        return true;
                    }
                    seenInterfaces.add(interfaceName);
                }
            }

            // seenInterfaces keeps growing across the outer loop, so later recursive calls can
            // search earlier interfaces again.
            if(seenInterfaces.size() > 0 && hasAnyMatch(seenInterfaces, targetInterfaces))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" rather than null for an unregistered class.
     */
    public final String getSuperName(String className)
    {
        ClassInfo info = findClass(className);
        return info == null ? "" : info.getSuperName();
    }

    /**
     * As with the other listener checks, only interfaces declared directly along the superclass
     * chain count.
     */
    public final boolean isMediaCompletionListener(String className)
    {
        return implementsInterface(className, "android/media/MediaPlayer$OnCompletionListener");
    }

    public final boolean isOnClickListener(String className)
    {
        return implementsInterface(className, "android/view/View$OnClickListener");
    }

    public final boolean isOnTouchListener(String className)
    {
        return implementsInterface(className, "android/view/View$OnTouchListener");
    }
}
