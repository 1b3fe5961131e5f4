package belnodor.partials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;
import belnodor.util.SignatureUtils;

/**
 * The public, interface, abstract and enum flags are decoded once from the access bits passed in.
 */
public class ClassInfo
{

    private String className;
    private String superName;
    private Set interfaces;
    private ArrayList methods;
    private HashMap methodsBySignature;
    private Map methodsByDescriptor;
    private boolean isInnerClass;
    private boolean isEnumFlag;
    private boolean isPublicFlag;
    private boolean isAbstractFlag;
    private boolean isInterfaceFlag;
    private Set childNames;
    private Set parentNames;

    public ClassInfo(String s, String s1, Set set, boolean flag, int i)
    {
        methods = new ArrayList();
        methodsBySignature = new HashMap();
        methodsByDescriptor = new HashMap();
        isEnumFlag = false;
        isPublicFlag = false;
        isInterfaceFlag = false;
        isAbstractFlag = false;
        childNames = new HashSet();
        parentNames = new HashSet();
        className = s;
        superName = s1;
        interfaces = set;
        isInnerClass = flag;
        isPublicFlag = AccessFlags.PUBLIC.isSet(i);
        isInterfaceFlag = AccessFlags.INTERFACE.isSet(i);
        isAbstractFlag = AccessFlags.ABSTRACT.isSet(i);
        isEnumFlag = AccessFlags.ENUM.isSet(i);
    }

    public final String getClassName()
    {
        return className;
    }

    public final String getSuperName()
    {
        return superName;
    }

    /**
     * Looks only at the direct superclass, and superName must not be null.
     */
    public final boolean isJavaObject()
    {
        return superName.equals("java/lang/Object");
    }

    public final boolean isEnum()
    {
        return isEnumFlag;
    }

    public final boolean isPublic()
    {
        return isPublicFlag;
    }

    public final boolean isAbstract()
    {
        return isAbstractFlag;
    }

    public final Set getInterfaces()
    {
        return interfaces;
    }

    public final boolean isInner()
    {
        return isInnerClass;
    }

    public final ArrayList getMethods()
    {
        return methods;
    }

    public final MethodEntry findMethodBySignature(String s)
    {
        return (MethodEntry)methodsBySignature.get(s);
    }
    
    public final MethodEntry findMethodByDescriptor(String s)
    {
        return (MethodEntry)methodsByDescriptor.get(s);
    }

    /**
     * Check class for any method matching a specific name (and any parameters)
     */
    public final boolean hasMethodNamed(String name)
    {
        Iterator iter = methods.iterator();
        while(iter.hasNext()) {
            MethodEntry mi = (MethodEntry)iter.next();
            if(mi.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry is kept in the list. In the maps, a later entry with the same key replaces the
     * earlier one.
     */
    public void addMethod(MethodEntry methodentry)
    {
        methods.add(methodentry);
        // Key is the method name followed by its parameter list, without the return type
        String descriptor = methodentry.getDescriptor();
        // For example, "foo" with "(I)V" is keyed "foo(I)". A descriptor without ')' is used
        // whole.
        int end = descriptor.lastIndexOf(")");
        if(end >= 0) {
            descriptor = descriptor.substring(0, end + 1);
        }
        methodsBySignature.put((new StringBuilder()).append(methodentry.getName()).append(descriptor).toString(), methodentry);
        Method m = methodentry.getMethod();
        // Only indexed entries that carry a method object go into the descriptor map.
        if(methodentry.isIndexed() && m != null) {
            methodsByDescriptor.put(SignatureUtils.getMethodDescriptor(m), methodentry);
        }
    }

}
