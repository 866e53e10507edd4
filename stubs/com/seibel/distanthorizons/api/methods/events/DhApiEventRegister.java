// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.DhApiEventRegister (not the real class): only what dev.mc3 and the Distant Horizons stand-in (com.seibel.distanthorizons.standin.DhStandInMod) call.
package com.seibel.distanthorizons.api.methods.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

/** Keeps the handlers registered per event class; Distant Horizons fires them through {@link #fire}. */
public final class DhApiEventRegister {
    private static final Map<Class<?>, List<IDhApiEvent<?>>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T extends IDhApiEvent<?>> DhApiResult<Void> on(Class<T> eventType, T handler) {
        HANDLERS.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(handler);
        return DhApiResult.createSuccess();
    }

    /** Distant Horizons: hands the event's parameter to every handler registered for that event class. */
    @SuppressWarnings("unchecked")
    public static <P> void fire(Class<? extends IDhApiEvent<P>> eventType, P value) {
        DhApiEventParam<P> param = new DhApiEventParam<>(value);
        for (IDhApiEvent<?> handler : HANDLERS.getOrDefault(eventType, List.of())) {
            ((IDhApiEvent<P>) handler).fireEvent(param);
        }
    }
}
