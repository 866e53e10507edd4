// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.interfaces;

public interface IDhApiUnsafeWrapper {
    Object getWrappedMcObject();
}
