// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (not the real class): the plain map-backed registry
// that the stand-in registries use.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable String bootstrapClass;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private volatile boolean bootstrapped;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /**
     * @param bootstrapClass the class whose static initialiser registers this registry's contents; loaded (when it
     *                       exists) on first lookup, so that looking an element up by name works before anything
     *                       touched that class
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable String bootstrapClass) {
        this.key = key;
        this.bootstrapClass = bootstrapClass;
    }

    /** Loads the filling class outside this registry's lock (its initialiser registers here). */
    private void bootstrap() {
        // Loading a named class on first lookup is particular to this stub; Minecraft's
        // MappedRegistry loads nothing, and its contents exist only once the game's bootstrap has
        // filled it.
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            // No class fills this registry: it holds only what was registered.
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
        // This stub never freezes, so registration is open at any time; Minecraft's MappedRegistry
        // throws on registration once frozen.
        if (byId.containsKey(elementKey.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + elementKey);
        }
        Holder.Reference<T> reference = new Holder.Reference<>(elementKey, value);
        byId.put(elementKey.identifier(), reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public @Nullable T getValue(@Nullable Identifier id) {
        bootstrap();
        Holder.Reference<T> reference;
        synchronized (this) {
            reference = id == null ? null : byId.get(id);
        }
        return reference == null ? null : reference.value();
    }

    @Override
    public @Nullable T getValue(@Nullable ResourceKey<T> elementKey) {
        return elementKey == null ? null : getValue(elementKey.identifier());
    }

    @Override
    public synchronized @Nullable Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public boolean containsKey(Identifier id) {
        bootstrap();
        synchronized (this) {
            return byId.containsKey(id);
        }
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
        bootstrap();
        synchronized (this) {
            return Optional.ofNullable(byId.get(elementKey.identifier()));
        }
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        bootstrap();
        synchronized (this) {
            return List.copyOf(byId.values()).stream();
        }
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        List<T> values = new ArrayList<>();
        synchronized (this) {
            byId.values().forEach(reference -> values.add(reference.value()));
        }
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
