// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (not the real class): only what dev.mc3 calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>lookup(registryKey)
                .orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
    }

    /** The given (data) registries, falling back to the built-in ones for every other key. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            registries.forEach(registry -> this.registries.put(registry.key(), registry));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
            Registry<?> registry = registries.get(registryKey);
            // This fallback to the built-in registries is particular to this stub; Minecraft's
            // ImmutableRegistryAccess gives an empty Optional for a key it was not given.
            if (registry == null) registry = BuiltInRegistries.byKey(registryKey);
            return Optional.ofNullable((Registry<E>) registry);
        }
    }
}
