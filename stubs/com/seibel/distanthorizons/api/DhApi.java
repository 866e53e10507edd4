// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.DhApi (not the real class): only what dev.mc3 and the Distant Horizons stand-in (com.seibel.distanthorizons.standin.DhStandInMod) call.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.methods.override.IDhApiWorldGenOverrides;

/** Filled by Distant Horizons when it loads; without it the fields stay null. */
public final class DhApi {
    public static IDhApiWorldGenOverrides worldGenOverrides;

    private DhApi() {
    }

    public static final class Delayed {
        public static IDhApiWrapperFactory wrapperFactory;

        private Delayed() {
        }
    }
}
