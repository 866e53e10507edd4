// Stand-in for Distant Horizons core's com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper (not the
// real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface ILevelWrapper extends IDhApiLevelWrapper {
}
