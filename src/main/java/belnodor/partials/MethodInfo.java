package belnodor.partials;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * The trusted flag is fixed at construction from isSpecialBridgeMethod. hasName is set by the
 * named constructors even when the name passed is null. enabled is false unless given.
 */
public class MethodInfo
{

    private Method method;
    private boolean hasName;
    private String name;
    private boolean enabled;
    private List params;
    private boolean trusted;

    public MethodInfo(Method m, List list)
    {
        name = null;
        enabled = false;
        method = m;
        hasName = false;
        params = list;
        trusted = PartialsRegistry.isSpecialBridgeMethod(m);
    }

    public MethodInfo(Method m, List list, boolean flag)
    {
        this(m, list);
        enabled = flag;
    }

    public MethodInfo(Method m, String s, List list)
    {
        this(m, list);
        hasName = true;
        name = s;
    }

    public MethodInfo(Method m, String s, List list, boolean flag)
    {
        this(m, s, list);
        enabled = flag;
    }

    public final Method getMethod()
    {
        return method;
    }

    public final boolean hasNameSet()
    {
        return hasName;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final String getName()
    {
        return name;
    }

    public final List getParams()
    {
        return params;
    }

    public final boolean isTrusted()
    {
        return trusted;
    }
}
