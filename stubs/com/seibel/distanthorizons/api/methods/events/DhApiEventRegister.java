// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.DhApiEventRegister (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.objects.DhApiResult;

/** Keeps the handlers registered per event class; Distant Horizons fires them. */
public final class DhApiEventRegister {
    private static final Map<Class<?>, List<IDhApiEvent<?>>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T extends IDhApiEvent<?>> DhApiResult<Void> on(Class<T> eventType, T handler) {
        HANDLERS.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(handler);
        return DhApiResult.createSuccess();
    }
}
