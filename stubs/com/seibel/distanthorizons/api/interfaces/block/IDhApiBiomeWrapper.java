// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.interfaces.block;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

public interface IDhApiBiomeWrapper extends IDhApiUnsafeWrapper {
}
