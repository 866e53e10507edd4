// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.override.IDhApiWorldGenOverrides (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.override;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiWorldGenOverrides {
    DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper levelWrapper, IDhApiWorldGenerator worldGenerator);
}
