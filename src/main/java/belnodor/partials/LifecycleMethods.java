package belnodor.partials;

import java.util.ArrayList;
import java.util.HashSet;

import org.jf.dexlib2.iface.Method;
import belnodor.config.ApplicationConfig;
import belnodor.util.SignatureUtils;

/**
 * Lazily created singleton. resetInstance discards the target and every resolved name.
 */
public final class LifecycleMethods
{

    private static LifecycleMethods instance;
    private HashSet hookMethods;
    private LifecycleTarget targetMethod;
    private ArrayList lifecycleMethods;
    private String contextOnCreate;
    private String attachContext;
    private String bundleOnCreate;
    private String onStartName;
    private String onDestroyName;

    private LifecycleMethods()
    {
        hookMethods = new HashSet();
        lifecycleMethods = new ArrayList();
        contextOnCreate = null;
        attachContext = null;
        bundleOnCreate = null;
        onStartName = null;
        onDestroyName = null;
        hookMethods.add("bindService");
        hookMethods.add("sendBroadcast");
        hookMethods.add("sendBroadcastAsUser");
        hookMethods.add("sendOrderedBroadcast");
        hookMethods.add("sendOrderedBroadcastAsUser");
        hookMethods.add("sendStickyBroadcast");
        hookMethods.add("sendStickyBroadcastAsUser");
        hookMethods.add("sendStickyOrderedBroadcast");
        hookMethods.add("sendStickyOrderedBroadcastAsUser");
        hookMethods.add("startActivity");
        hookMethods.add("startActivityForResult");
        hookMethods.add("startActivityFromChild");
        hookMethods.add("startActivityFromFragment");
        hookMethods.add("startActivityIfNeeded");
        hookMethods.add("startNextMatchingActivity");
        hookMethods.add("startService");
        hookMethods.add("stopService");
    }

    public static LifecycleMethods getInstance()
    {
        if(instance == null)
        {
            instance = new LifecycleMethods();
        }
        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }

    public final void setTarget(String s)
    {
        targetMethod = new LifecycleTarget(s);
    }

    public final LifecycleTarget getTarget()
    {
        return targetMethod;
    }

    /**
     * True for the Context and Activity methods that take an Intent.
     */
    public final boolean isHookMethod(String s)
    {
        return hookMethods.contains(s);
    }

    /**
     * Before resolveLifecycle, or when the application config is disabled, both names are null and
     * this returns false.
     */
    public final boolean isContextMethod(String s)
    {
        String s1 = SignatureUtils.extractClassName(s);
        return s1.equals(contextOnCreate) || s1.equals(attachContext);
    }

    /**
     * Returns false until a target has been set and resolveLifecycle has run.
     */
    public final boolean isActivityMethod(String s)
    {
        String s1 = SignatureUtils.extractClassName(s);
        return s1.equals(bundleOnCreate) || s1.equals(onStartName) || s1.equals(onDestroyName);
    }

    public final boolean isOnCreate(Method m)
    {
        return matchesSignature(m, "onCreate", "()V");
    }

    public final boolean isAttachBaseContext(Method m)
    {
        return matchesSignature(m, "attachBaseContext", "(Landroid/content/Context;)V");
    }

    public final String getContextOnCreate()
    {
        return contextOnCreate;
    }

    public final String getAttachContext()
    {
        return attachContext;
    }

    // Walks up from the given class and returns the first class whose declaration of the method is trusted,
    // falling back to the given class
    private static String resolveOverride(String s, String s1, String s2)
    {
        for (ClassInfo cls = ClassRegistry.getInstance().findClass(s); cls != null; cls = ClassRegistry.getInstance().findClass(cls.getSuperName())) {
            for (MethodEntry method : (ArrayList<MethodEntry>) cls.getMethods()) {
                if (!method.getName().equals(s1) || !method.getDescriptor().equals(s2)) {
                    continue;
                }
                if (method.isTrusted()) {
                    return cls.getClassName();
                }
                break;
            }
        }
        return s;
    }

    private static boolean matchesSignature(Method m, String s, String s1)
    {
        String s2 = SignatureUtils.getNameAndDescriptor(m);
        return s2.equals((new StringBuilder()).append(s).append(s1).toString());
    }

    /**
     * ClassRegistry must be filled and setTarget called before this runs, otherwise names fall
     * back to the given class or stay null. Application names are resolved only when the config is
     * not disabled.
     */
    public final void resolveLifecycle()
    {
        if(!ApplicationConfig.getInstance().isDisabled())
        {
            String s = SignatureUtils.toInternalName(ApplicationConfig.getInstance().getApplicationClassName());
            contextOnCreate = resolveOverride(s, "onCreate", "()V");
            attachContext = resolveOverride(s, "attachBaseContext", "(Landroid/content/Context;)V");
        }
        if(targetMethod != null)
        {
            bundleOnCreate = resolveOverride(targetMethod.getClassName(), "onCreate", "(Landroid/os/Bundle;)V");
            onStartName = resolveOverride(targetMethod.getClassName(), "onStart", "()V");
            onDestroyName = resolveOverride(targetMethod.getClassName(), "onDestroy", "()V");
        }
    }

}
