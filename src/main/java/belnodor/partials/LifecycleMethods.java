/*
 * Singleton that records which classes declare the application's onCreate and attachBaseContext
 * and a target activity's onCreate, onStart and onDestroy. It also holds a fixed set of method
 * names that start components or send broadcasts. resolveLifecycle must run after ClassRegistry is
 * filled and after setTarget, since isContextMethod and isActivityMethod compare against the names
 * it stores. Until then those fields are null and no class name equals them.
 */
package belnodor.partials;

import java.util.ArrayList;
import java.util.HashSet;

import org.jf.dexlib2.iface.Method;
import belnodor.config.ApplicationConfig;
import belnodor.util.SignatureUtils;

public final class LifecycleMethods
{

    private static LifecycleMethods instance;
    /**
     * Matched by name only, so every overload of these methods counts.
     */
    private HashSet hookMethods;
    private LifecycleTarget target;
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

    /**
     * Replaces any earlier target, and resolveLifecycle must run again to pick it up.
     */
    public final void setTarget(String className)
    {
        target = new LifecycleTarget(className);
    }

    public final LifecycleTarget getTarget()
    {
        return target;
    }

    /**
     * True for the Context and Activity methods that take an Intent.
     */
    public final boolean isHookMethod(String methodName)
    {
        return hookMethods.contains(methodName);
    }

    /**
     * The class part of the signature is compared with the resolved onCreate and attachBaseContext
     * classes.
     */
    public final boolean isContextMethod(String signature)
    {
        String className = SignatureUtils.extractClassName(signature);
        return className.equals(contextOnCreate) || className.equals(attachContext);
    }

    public final boolean isActivityMethod(String signature)
    {
        String className = SignatureUtils.extractClassName(signature);
        return className.equals(bundleOnCreate) || className.equals(onStartName) || className.equals(onDestroyName);
    }

    /**
     * Matches only the exact name and descriptor onCreate()V, so onCreate(Bundle) does not count.
     */
    public final boolean isOnCreate(Method method)
    {
        return matchesSignature(method, "onCreate", "()V");
    }

    public final boolean isAttachBaseContext(Method method)
    {
        return matchesSignature(method, "attachBaseContext", "(Landroid/content/Context;)V");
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
    private static String resolveOverride(String className, String methodName, String descriptor)
    {
        // In each class only the first method with the same name and descriptor is checked. One
        // whose isTrusted is true ends the walk; any other moves on to the superclass. Example: if
        // App extends Base, App's onCreate()V is not marked and Base's is, the result is Base.
        for (ClassInfo cls = ClassRegistry.getInstance().findClass(className); cls != null; cls = ClassRegistry.getInstance().findClass(cls.getSuperName())) {
            for (MethodEntry method : (ArrayList<MethodEntry>) cls.getMethods()) {
                if (!method.getName().equals(methodName) || !method.getDescriptor().equals(descriptor)) {
                    continue;
                }
                if (method.isTrusted()) {
                    return cls.getClassName();
                }
                break;
            }
        }
        // An unregistered class, or a chain with no marked declaration, gives back className
        // unchanged.
        return className;
    }

    private static boolean matchesSignature(Method method, String name, String descriptor)
    {
        String nameAndDescriptor = SignatureUtils.getNameAndDescriptor(method);
        return nameAndDescriptor.equals(name + descriptor);
    }

    public final void resolveLifecycle()
    {
        // When the application config is disabled, the two context names keep their previous
        // values.
        if(!ApplicationConfig.getInstance().isDisabled())
        {
            String applicationClass = SignatureUtils.toInternalName(ApplicationConfig.getInstance().getApplicationClassName());
            contextOnCreate = resolveOverride(applicationClass, "onCreate", "()V");
            attachContext = resolveOverride(applicationClass, "attachBaseContext", "(Landroid/content/Context;)V");
        }
        // Without a target, the three activity names keep their previous values.
        if(target != null)
        {
            bundleOnCreate = resolveOverride(target.getClassName(), "onCreate", "(Landroid/os/Bundle;)V");
            onStartName = resolveOverride(target.getClassName(), "onStart", "()V");
            onDestroyName = resolveOverride(target.getClassName(), "onDestroy", "()V");
        }
    }

}
