// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory (not the real class): makes the events the
// stand-in callbacks declare.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built by {@code invokerFactory} from the listeners registered so far. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
