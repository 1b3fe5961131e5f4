/*
 * Tagged MethodHook whose constructors differ in how MethodHook is set up: the two- and
 * three-argument forms use its single-argument constructor, while the four-argument form passes
 * false plus the location flag.
 */
package belnodor.hook;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

public class BaseHook extends MethodHook {
    public BaseHook(InstrumentationContext context, String tag) {
        super(context);
        this.tag = tag;
    }

    public BaseHook(InstrumentationContext context, String tag, boolean isInstance) {
        super(context);
        this.tag = tag;
    }

    public BaseHook(InstrumentationContext context, String tag, boolean isInstance, boolean isLocationAvailable) {
        super(context, false, isLocationAvailable);
        this.tag = tag;
    }
}
