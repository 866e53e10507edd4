// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (not the real class): only what dev.mc3 calls.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

/** Interned, so keys compare by identity as well as by value. */
public final class ResourceKey<T> {
    /**
     * Holds its keys strongly, so an interned key is never released; Minecraft's own map holds
     * weak values.
     */
    private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryKey.identifier + " / " + identifier,
                k -> new ResourceKey<>(registryKey.identifier, identifier));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + identifier,
                k -> new ResourceKey<>(root, identifier));
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
