package dev.mc3.worldgen;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Joins concurrent requests for the same terrain work: while work for a key is running, later
 * requests for an equal key get the same future. The entry is dropped when the work completes, so
 * finished results are not kept here.
 */
final class InFlightTerrainWork<K, V> {
    private final Map<K, CompletableFuture<V>> inFlight = new ConcurrentHashMap<>();

    CompletableFuture<V> share(final K key, final Supplier<CompletableFuture<V>> work) {
        CompletableFuture<V> placeholder = new CompletableFuture<>();
        CompletableFuture<V> existing = inFlight.putIfAbsent(key, placeholder);
        if (existing != null) {
            return existing;
        }
        CompletableFuture<V> started;
        try {
            started = work.get();
        } catch (RuntimeException | Error failure) {
            inFlight.remove(key, placeholder);
            placeholder.completeExceptionally(failure);
            throw failure;
        }
        started.whenComplete((value, failure) -> {
            inFlight.remove(key, placeholder);
            if (failure != null) {
                placeholder.completeExceptionally(failure);
            } else {
                placeholder.complete(value);
            }
        });
        return placeholder;
    }
}
