// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGeneratorReturnType {
    VANILLA_CHUNKS,
    API_CHUNKS,
    API_DATA_SOURCES
}
