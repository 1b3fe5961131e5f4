package belnodor.partials;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.safedk.appwrapper.dexInstrumentors.ExclusionList;

import belnodor.config.TargetNames;
import belnodor.util.SignatureUtils;

/**
 * Lazily created singleton keyed by slash-separated class names. resetInstance drops every
 * registered class.
 */
public final class ClassRegistry
{

    HashMap<String, ClassInfo> classes;
    private static ClassRegistry instance;

    private ClassRegistry()
    {
        classes = new HashMap();
    }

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

    /**
     * Registering a name again replaces the earlier ClassInfo.
     */
    public final void register(ClassInfo classinfo)
    {
        classes.put(classinfo.getClassName(), classinfo);
    }

    public final HashMap getClasses()
    {
        return classes;
    }

    public final ClassInfo findClass(String s)
    {
        return (ClassInfo)classes.get(s);
    }

    /**
     * "a.b.C" is looked up as "a/b/C", so callers may pass either form.
     */
    public final ClassInfo getClassByDotName(String s)
    {
        return (ClassInfo)classes.get(s.replace('.', '/'));
    }

    public final boolean isActivity(String s)
    {
        return isSubclassOf(s, "android/app/Activity");
    }

    public final boolean isService(String s)
    {
        return isSubclassOf(s, "android/app/Service");
    }

    public final boolean isJobService(String s)
    {
        return isSubclassOf(s, "android/app/job/JobService");
    }

    public final boolean isBroadcastReceiver(String s)
    {
        return isSubclassOf(s, "android/content/BroadcastReceiver");
    }

    public final boolean isContentProvider(String s)
    {
        return isSubclassOf(s, "android/content/ContentProvider");
    }

    public final boolean isFragment(String s)
    {
        return isSubclassOf(s, "android/app/Fragment");
    }

    public final boolean isSubclassOfTarget(String s)
    {
        return isSubclassOf(s, TargetNames.getSubclassTarget());
    }

    public final boolean isView(String s)
    {
        return isSubclassOf(s, "android/view/View");
    }

    public final boolean isWebView(String s)
    {
        return isSubclassOf(s, "android/webkit/WebView");
    }

    public final boolean isWebViewClient(String s)
    {
        return isSubclassOf(s, "android/webkit/WebViewClient");
    }


    public static boolean hasInterceptTouch(String name)
    {
        ClassInfo cr = ClassRegistry.getInstance().findClass(name);
        if(cr != null) {
            return cr.hasMethodNamed("onInterceptTouchEvent");
        }
        return false;
    }

    public final boolean isActivityLifecycleCallbacks(String s)
    {
        return implementsInterface(s, "android/app/Application$ActivityLifecycleCallbacks");
    }

    public static boolean isSubclassOfView(String s)
    {
        return ExclusionList.getInstance().isSubclass("android.view.View", SignatureUtils.toJavaName(s));
    }

    /**
     * True when s, a superclass of s, or an interface reached from them is one of the four adapter
     * interfaces.
     */
    public final boolean isAdNetworkAdapter(String s)
    {
        Set set = new HashSet(Arrays.asList((Object[])new String[] {
            "com/google/ads/mediation/MediationAdapter", "com/google/ads/mediation/CustomEvent", "com/google/android/gms/ads/mediation/MediationAdapter", "com/google/android/gms/ads/mediation/CustomEvent"
        }));
        Set set2 = new HashSet(Arrays.asList((Object[])new String[] {
            s
        }));
        return hasAnyMatch(set2, set);
    }

    /**
     * Checks whether any superclass declares a trusted method with the given name
     */
    public static boolean hasPublicMethod(ClassInfo ci, String name)
    {
        if(ci.getSuperName() == null) {
            return false;
        }
        ClassInfo cs = ClassRegistry.getInstance().findClass(ci.getSuperName());
        while(cs != null) {
            Iterator methods = cs.getMethods().iterator();
            boolean hiddenOverride = false;
            while(methods.hasNext()) {
                MethodEntry me = (MethodEntry)methods.next();
                if(me.getName().equals(name) && me.isTrusted()) {
                    hiddenOverride = true;
                    break;
                }
            }
            if(hiddenOverride) {
                return true;
            }
            cs = ClassRegistry.getInstance().findClass(cs.getSuperName());
        }
        return false;
    }

    /**
     * s1 must use slashes. Registered classes are walked first. When the chain leaves the
     * registry, ExclusionList decides for the last superclass name seen. For an unregistered s,
     * ExclusionList decides for s itself.
     */
    private boolean isSubclassOf(String s, String s1)
    {
        if(s.equals(s1))
        {
            return true;
        } else
        {
            String s3 = null;
            ClassInfo cr = getClassByDotName(s);
            if(cr == null)
            {
                return(s.equals(s1)
                       || ExclusionList.getInstance().isSubclass(SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(s1)), SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(s))));
            }
            for(; cr != null; cr = findClass(s3))
            {
                if(cr.getSuperName().equals(s1))
                {
                    return true;
                }
                s3 = cr.getSuperName();
            }

            return(s3 != null
                   && ExclusionList.getInstance().isSubclass(SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(s1)), SignatureUtils.toJavaName(SignatureUtils.toTypeDescriptor(s3))));
        }
    }

    /**
     * Only the interfaces each class in the superclass chain declares directly are checked. An
     * interface that merely extends s1 does not count, unlike in hasAnyMatch.
     */
    private boolean implementsInterface(String s, String s1)
    {
        ClassInfo cr;
        for(cr = getClassByDotName(s); cr != null; cr = findClass(cr.getSuperName()))
        {
            if(cr.getInterfaces().contains(s1))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Each round collects the interfaces seen and recurses into them as registry classes. The
     * recursion ends once a round reaches no registered class, leaving the collected set empty.
     */
    private boolean hasAnyMatch(Set set, Set set1)
    {
        Set set2 = new HashSet();
        for(Iterator iterator = set.iterator(); iterator.hasNext();)
        {
            for(ClassInfo cr = getClassByDotName((String)iterator.next()); cr != null; cr = findClass(cr.getSuperName()))
            {
                Iterator iterator1 = cr.getInterfaces().iterator();
                while(iterator1.hasNext())
                {
                    String s1 = (String)iterator1.next();
                    if(set1.contains(s1))
                    {
                        return true;
                    }
                    set2.add(s1);
                }
            }

            if(set2.size() > 0 && hasAnyMatch(set2, set1))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string, not null, for a class missing from the registry.
     */
    public final String getSuperName(String s)
    {
        ClassInfo cr = findClass(s);
        return cr == null ? "" : cr.getSuperName();
    }

    public final boolean isMediaCompletionListener(String s)
    {
        return implementsInterface(s, "android/media/MediaPlayer$OnCompletionListener");
    }

    public final boolean isOnClickListener(String s)
    {
        return implementsInterface(s, "android/view/View$OnClickListener");
    }

    public final boolean isOnTouchListener(String s)
    {
        return implementsInterface(s, "android/view/View$OnTouchListener");
    }
}
