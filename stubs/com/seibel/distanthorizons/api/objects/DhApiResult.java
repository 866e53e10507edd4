// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.objects.DhApiResult (not the real class): only what dev.mc3 and the Distant Horizons stand-in (com.seibel.distanthorizons.standin.DhStandInMod) call.
package com.seibel.distanthorizons.api.objects;

public final class DhApiResult<T> {
    public final boolean success;
    public final String message;
    public final T payload;

    private DhApiResult(boolean success, String message, T payload) {
        this.success = success;
        this.message = message;
        this.payload = payload;
    }

    public static <T> DhApiResult<T> createSuccess() {
        return new DhApiResult<>(true, "", null);
    }

    public static <T> DhApiResult<T> createFail(String message) {
        return new DhApiResult<>(false, message, null);
    }
}
