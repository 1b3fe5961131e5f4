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

    public MethodInfo(Method bridgeMethod, List methodParams)
    {
        method = bridgeMethod;
        params = methodParams;
        trusted = PartialsRegistry.isSpecialBridgeMethod(bridgeMethod);
    }

    public MethodInfo(Method bridgeMethod, List methodParams, boolean enable)
    {
        this(bridgeMethod, methodParams);
        enabled = enable;
    }

    public MethodInfo(Method bridgeMethod, String customName, List methodParams)
    {
        this(bridgeMethod, methodParams);
        hasName = true;
        name = customName;
    }

    public MethodInfo(Method bridgeMethod, String customName, List methodParams, boolean enable)
    {
        this(bridgeMethod, customName, methodParams);
        enabled = enable;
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
