// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
