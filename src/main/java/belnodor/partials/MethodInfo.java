/*
 * Describes a bridge method together with the SDK names it applies to, an optional custom name and
 * whether a this parameter is added.
 */
package belnodor.partials;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * The trusted flag is fixed at construction from isSpecialBridgeMethod. hasName is set by the
 * named constructors even when the name passed is null. addThisParameter is false unless given.
 */
public class MethodInfo
{

    private Method method;
    private boolean hasName;
    private String name;
    private boolean addThisParameter;
    private List sdks;
    private boolean trusted;

    /**
     * The other constructors all chain to this one, so every instance gets its isTrusted value
     * here. The SDK list is stored as passed.
     */
    public MethodInfo(Method bridgeMethod, List sdkNames)
    {
        method = bridgeMethod;
        sdks = sdkNames;
        trusted = PartialsRegistry.isSpecialBridgeMethod(bridgeMethod);
    }

    public MethodInfo(Method bridgeMethod, List sdkNames, boolean withThisParameter)
    {
        this(bridgeMethod, sdkNames);
        addThisParameter = withThisParameter;
    }

    public MethodInfo(Method bridgeMethod, String customName, List sdkNames)
    {
        this(bridgeMethod, sdkNames);
        hasName = true;
        name = customName;
    }

    public MethodInfo(Method bridgeMethod, String customName, List sdkNames, boolean withThisParameter)
    {
        this(bridgeMethod, customName, sdkNames);
        addThisParameter = withThisParameter;
    }

    public final Method getMethod()
    {
        return method;
    }

    public final boolean hasNameSet()
    {
        return hasName;
    }

    public final boolean hasAddThisParameter()
    {
        return addThisParameter;
    }

    /**
     * Returns null both for instances built without a name and when null was passed as the name;
     * hasNameSet tells the two apart.
     */
    public final String getName()
    {
        return name;
    }

    public final List getSdks()
    {
        return sdks;
    }

    public final boolean isTrusted()
    {
        return trusted;
    }
}
