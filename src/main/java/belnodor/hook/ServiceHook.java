/*
 * Base for service hooks, tagged "Service " plus the target's name and built with the registry's
 * location flag.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import belnodor.partials.PartialsRegistry;

public class ServiceHook extends BaseHook {
    public ServiceHook(InstrumentationContext context) {
        super(context, "Service " + context.target.getName(), false, PartialsRegistry.getInstance().isLocationAvailable());
    }
}
