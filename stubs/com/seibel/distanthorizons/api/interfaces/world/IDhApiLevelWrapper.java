// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

public interface IDhApiLevelWrapper extends IDhApiUnsafeWrapper {
}
