// Stand-in for Minecraft's net.minecraft.core.IdMapper (not the real class): the id <-> value table behind
// Block.BLOCK_STATE_REGISTRY.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        // Duplicates keep their first id here; Minecraft remaps them to the next id.
        if (ids.containsKey(value)) return;
        ids.put(value, values.size());
        values.add(value);
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized @Nullable T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }
}
