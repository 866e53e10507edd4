// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.events.interfaces;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public interface IDhApiEvent<T> {
    void fireEvent(DhApiEventParam<T> input);
}
