/*
 * Records one class's name, superclass, declared interfaces, access flags and methods. Methods are
 * kept in the order added and also indexed by name plus parameter list, and by full descriptor for
 * indexed entries. ClassRegistry walks these records by superclass name to answer hierarchy
 * questions.
 */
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

    /**
     * The access flags are read once here, and the interface set is stored as passed.
     */
    public ClassInfo(String name, String superClassName, Set interfaceNames, boolean innerClass, int accessFlags)
    {
        methods = new ArrayList();
        methodsBySignature = new HashMap();
        methodsByDescriptor = new HashMap();
        childNames = new HashSet();
        parentNames = new HashSet();
        className = name;
        superName = superClassName;
        interfaces = interfaceNames;
        isInnerClass = innerClass;
        isPublicFlag = AccessFlags.PUBLIC.isSet(accessFlags);
        isInterfaceFlag = AccessFlags.INTERFACE.isSet(accessFlags);
        isAbstractFlag = AccessFlags.ABSTRACT.isSet(accessFlags);
        isEnumFlag = AccessFlags.ENUM.isSet(accessFlags);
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
     * Compares against the slash-form name, so superName must use slashes.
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

    /**
     * Key is the name followed by the parameter list, e.g. run(I) for a method run with descriptor
     * (I)V.
     */
    public final MethodEntry findMethodBySignature(String nameAndParams)
    {
        return (MethodEntry)methodsBySignature.get(nameAndParams);
    }
    
    /**
     * Only entries added with isIndexed true and a non-null method can be found here.
     */
    public final MethodEntry findMethodByDescriptor(String methodDescriptor)
    {
        return (MethodEntry)methodsByDescriptor.get(methodDescriptor);
    }

    /**
     * Check class for any method matching a specific name (and any parameters)
     */
    public final boolean hasMethodNamed(String name)
    {
        Iterator iter = methods.iterator();
        while(iter.hasNext()) {
            MethodEntry entry = (MethodEntry)iter.next();
            if(entry.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry goes into the list, so a duplicate key leaves both entries in the list while
     * each map keeps only the later one.
     */
    public void addMethod(MethodEntry entry)
    {
        methods.add(entry);
        // Key is the method name followed by its parameter list, without the return type
        String descriptor = entry.getDescriptor();
        // Example: name foo with descriptor (ILjava/lang/String;)V gives the key
        // foo(ILjava/lang/String;). A descriptor without ")" is used whole.
        int end = descriptor.lastIndexOf(")");
        if(end >= 0) {
            descriptor = descriptor.substring(0, end + 1);
        }
        methodsBySignature.put(entry.getName() + descriptor, entry);
        Method method = entry.getMethod();
        if(entry.isIndexed() && method != null) {
            methodsByDescriptor.put(SignatureUtils.getMethodDescriptor(method), entry);
        }
    }

}
