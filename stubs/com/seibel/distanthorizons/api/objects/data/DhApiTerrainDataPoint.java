// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/** One vertical run of a column: [bottomYBlockPos, topYBlockPos) of one block and biome at one light. */
public record DhApiTerrainDataPoint(byte detailLevel, int blockLightLevel, int skyLightLevel, int bottomYBlockPos,
                                    int topYBlockPos, IDhApiBlockStateWrapper blockStateWrapper,
                                    IDhApiBiomeWrapper biomeWrapper) {
    public static DhApiTerrainDataPoint create(byte detailLevel, int blockLightLevel, int skyLightLevel,
                                               int bottomYBlockPos, int topYBlockPos,
                                               IDhApiBlockStateWrapper blockStateWrapper, IDhApiBiomeWrapper biomeWrapper) {
        return new DhApiTerrainDataPoint(detailLevel, blockLightLevel, skyLightLevel, bottomYBlockPos, topYBlockPos,
                blockStateWrapper, biomeWrapper);
    }
}
