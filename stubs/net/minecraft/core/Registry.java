// Stand-in for Minecraft's net.minecraft.core.Registry (not the real class): only what dev.mc3 calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    @Nullable T getValue(@Nullable Identifier id);

    @Nullable T getValue(@Nullable ResourceKey<T> key);

    @Nullable Identifier getKey(T value);

    boolean containsKey(Identifier id);

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Codes an element as its identifier in this registry. */
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            T value = getValue(id);
            return value == null ? DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + id)
                    : DataResult.success(value);
        }, value -> {
            Identifier id = getKey(value);
            // An unregistered element throws here, while Minecraft's byNameCodec reports it as a
            // DataResult error.
            if (id == null) throw new IllegalStateException("Unregistered element of " + key().identifier() + ": " + value);
            return id;
        });
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
}
