package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.mixin.server.SectionStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the POI storage of a tall cubic level from growing without bound: every
 * {@link #SWEEP_INTERVAL_TICKS} ticks it drops the section entries that are known to hold no POI
 * and whose column is neither tracked by the POI storage nor loaded. Such an entry carries no data
 * to save; a later query reads the section again. Each sweep examines {@link #SWEEP_BUDGET}
 * entries, continuing where the previous sweep stopped.
 */
public final class PoiColumnSweeper {

    /** Ticks between sweeps of one level. */
    static final long SWEEP_INTERVAL_TICKS = 200L;

    /** Storage entries examined per sweep. */
    static final int SWEEP_BUDGET = 4096;

    private static final Map<ServerLevel, Sweep> SWEEPS = Collections.synchronizedMap(new WeakHashMap<>());

    private PoiColumnSweeper() {
    }

    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        Sweep sweep = SWEEPS.computeIfAbsent(level, ignored -> new Sweep());
        if (now < sweep.nextTick) {
            return;
        }
        sweep.nextTick = now + SWEEP_INTERVAL_TICKS;
        SectionStorageAccessor storage = (SectionStorageAccessor) level.getPoiManager();
        Long2ObjectMap<?> sections = storage.mc3$getStorage();
        LongSet loadedColumns = storage.mc3$getLoadedChunks();
        LongArrayList removable = new LongArrayList();
        int skipped = 0;
        int examined = 0;
        for (Long2ObjectMap.Entry<?> entry : sections.long2ObjectEntrySet()) {
            if (skipped < sweep.cursor) {
                skipped++;
                continue;
            }
            if (examined >= SWEEP_BUDGET) {
                break;
            }
            examined++;
            if (!(entry.getValue() instanceof Optional<?> value) || value.isPresent()) {
                continue;
            }
            long section = entry.getLongKey();
            int columnX = SectionPos.x(section);
            int columnZ = SectionPos.z(section);
            if (loadedColumns.contains(ChunkPos.pack(columnX, columnZ))
                    || level.getChunkSource().getChunkNow(columnX, columnZ) != null) {
                continue;
            }
            removable.add(section);
        }
        // The next sweep continues after the entries kept here; at the end it starts over.
        sweep.cursor = examined < SWEEP_BUDGET ? 0 : skipped + examined - removable.size();
        for (int i = 0; i < removable.size(); i++) {
            sections.remove(removable.getLong(i));
        }
        if (!removable.isEmpty()) {
            Mc3.LOGGER.debug("MC3 swept {} empty POI sections of unloaded columns in {}",
                    removable.size(), level.dimension().identifier());
        }
    }

    private static final class Sweep {
        private long nextTick = Long.MIN_VALUE;
        private int cursor;
    }
}
