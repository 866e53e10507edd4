// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiDistantGeneratorMode {
    PRE_EXISTING_ONLY,
    SURFACE,
    FEATURES,
    INTERNAL_SERVER
}
