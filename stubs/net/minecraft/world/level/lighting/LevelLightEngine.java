// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Holds the block and sky light nibbles of a level. An engine that can reach the level's columns
 * ({@link #getChunkForLighting}) computes them plainly when a column is lit and when blocks change:
 * block light spreads from emitting blocks, losing at least one level per block; sky light runs
 * straight down each open column. A section holds light while it or a neighbour holds blocks; every
 * section whose light changed is reported through {@link #onLightUpdate}. An engine that reaches no
 * column (the client's) keeps the light queued to it.
 */
public class LevelLightEngine {
    private final LightEngine blockEngine = new LightEngine() {
    };
    private final LightEngine skyEngine = new LightEngine() {
    };
    private final LongSet pendingBlockSections = new LongOpenHashSet();
    private final LongSet pendingSkyColumns = new LongOpenHashSet();

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        (layer == LightLayer.BLOCK ? blockEngine : skyEngine).queueSectionData(pos.asLong(), data);
    }

    /** Section emptiness is read from the columns when light is computed. */
    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
    }

    /** Light is kept for every column in the stand-in, so there is nothing to switch. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    /** The column whose blocks light is computed from, or null when none is in memory; none by default. */
    protected @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
        return null;
    }

    /** A section's light changed; nobody is told by default. */
    protected void onLightUpdate(LightLayer layer, SectionPos pos) {
    }

    /** A block's light properties changed: its column's sky and the block light around it are computed at the next {@link #runLightUpdates}. */
    public void checkBlock(BlockPos pos) {
        blockEngine.checkBlock(pos);
        skyEngine.checkBlock(pos);
        SectionPos section = SectionPos.of(pos);
        if (this.getChunkForLighting(section.x(), section.z()) == null) {
            return;
        }
        synchronized (this) {
            addAround(this.pendingBlockSections, section.x(), section.y(), section.z());
            this.pendingSkyColumns.add(ChunkPos.pack(section.x(), section.z()));
        }
    }

    /** The column was lit: its sections, and those its emitting blocks reach, are computed at the next {@link #runLightUpdates}. */
    public void propagateLightSources(ChunkPos pos) {
        blockEngine.propagateLightSources(pos);
        skyEngine.propagateLightSources(pos);
        ChunkAccess chunk = this.getChunkForLighting(pos.x(), pos.z());
        if (chunk == null) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        LongSet blockSections = new LongOpenHashSet();
        for (int index = 0; index < sections.length; index++) {
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            if (this.hasLightData(pos.x(), sectionY, pos.z())) {
                blockSections.add(SectionPos.asLong(pos.x(), sectionY, pos.z()));
            }
            if (emitsLight(sections[index])) {
                addAround(blockSections, pos.x(), sectionY, pos.z());
            }
        }
        synchronized (this) {
            this.pendingBlockSections.addAll(blockSections);
            this.pendingSkyColumns.add(pos.pack());
        }
    }

    /** Computes the light of what was checked since the last run; returns the number of sections computed. */
    public int runLightUpdates() {
        long[] blockSections;
        long[] skyColumns;
        synchronized (this) {
            blockSections = this.pendingBlockSections.toLongArray();
            skyColumns = this.pendingSkyColumns.toLongArray();
            this.pendingBlockSections.clear();
            this.pendingSkyColumns.clear();
        }
        for (long column : skyColumns) {
            this.computeSkyLight(ChunkPos.unpack(column));
        }
        if (blockSections.length > 0) {
            this.computeBlockLight(blockSections);
        }
        return blockSections.length + skyColumns.length;
    }

    /** Sky light down each x/z column from the top of the level: kept through blocks that let it down, else lessened by their dampening (at least one). */
    private void computeSkyLight(ChunkPos pos) {
        ChunkAccess chunk = this.getChunkForLighting(pos.x(), pos.z());
        if (chunk == null) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        int[] light = new int[256];
        Arrays.fill(light, 15);
        for (int index = sections.length - 1; index >= 0; index--) {
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            LevelChunkSection section = sections[index];
            boolean empty = section == null || section.hasOnlyAir();
            DataLayer layer = this.hasLightData(pos.x(), sectionY, pos.z()) ? new DataLayer() : null;
            if (empty && layer == null) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int column = z << 4 | x;
                        if (!empty) {
                            BlockState state = section.getBlockState(x, y, z);
                            if (!state.propagatesSkylightDown()) {
                                light[column] = Math.max(0, light[column] - Math.max(1, state.getLightDampening()));
                            }
                        }
                        if (layer != null && light[column] > 0) {
                            layer.set(x, y, z, light[column]);
                        }
                    }
                }
            }
            this.store(LightLayer.SKY, SectionPos.of(pos, sectionY), layer);
        }
    }

    /**
     * Block light of the given sections: flooded from every emitting block within one section of
     * them, each step lessened by the dampening of the block it enters (at least one).
     */
    private void computeBlockLight(long[] sections) {
        LongSet reach = new LongOpenHashSet();
        for (long section : sections) {
            addAround(reach, SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
        }
        Long2ObjectOpenHashMap<LevelChunkSection> loaded = new Long2ObjectOpenHashMap<>();
        for (long section : reach) {
            LevelChunkSection found = this.sectionAt(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
            if (found != null) {
                loaded.put(section, found);
            }
        }
        // Light per section in reach, by index y << 8 | z << 4 | x; the queue holds section and index pairs.
        Long2ObjectOpenHashMap<byte[]> light = new Long2ObjectOpenHashMap<>();
        LongArrayFIFOQueue queuedSections = new LongArrayFIFOQueue();
        IntArrayFIFOQueue queuedIndexes = new IntArrayFIFOQueue();
        for (Long2ObjectMap.Entry<LevelChunkSection> entry : loaded.long2ObjectEntrySet()) {
            if (!emitsLight(entry.getValue())) {
                continue;
            }
            for (int index = 0; index < 4096; index++) {
                int emission = entry.getValue().getBlockState(index & 15, index >> 8, index >> 4 & 15).getLightEmission();
                if (emission > 0) {
                    light.computeIfAbsent(entry.getLongKey(), ignored -> new byte[4096])[index] = (byte) emission;
                    queuedSections.enqueue(entry.getLongKey());
                    queuedIndexes.enqueue(index);
                }
            }
        }
        while (!queuedSections.isEmpty()) {
            long section = queuedSections.dequeueLong();
            int index = queuedIndexes.dequeueInt();
            int level = light.get(section)[index];
            for (Direction direction : Direction.values()) {
                int x = (index & 15) + direction.getStepX();
                int y = (index >> 8) + direction.getStepY();
                int z = (index >> 4 & 15) + direction.getStepZ();
                long next = SectionPos.asLong(SectionPos.x(section) + (x >> 4), SectionPos.y(section) + (y >> 4), SectionPos.z(section) + (z >> 4));
                LevelChunkSection nextSection = loaded.get(next);
                if (nextSection == null) {
                    continue;
                }
                x &= 15;
                y &= 15;
                z &= 15;
                int reached = level - Math.max(1, nextSection.getBlockState(x, y, z).getLightDampening());
                byte[] nextLight = light.computeIfAbsent(next, ignored -> new byte[4096]);
                int nextIndex = y << 8 | z << 4 | x;
                if (reached > nextLight[nextIndex]) {
                    nextLight[nextIndex] = (byte) reached;
                    queuedSections.enqueue(next);
                    queuedIndexes.enqueue(nextIndex);
                }
            }
        }
        for (long section : sections) {
            int x = SectionPos.x(section);
            int y = SectionPos.y(section);
            int z = SectionPos.z(section);
            if (!loaded.containsKey(section)) {
                continue;
            }
            DataLayer layer = null;
            if (this.hasLightData(x, y, z)) {
                layer = new DataLayer();
                byte[] values = light.get(section);
                for (int index = 0; values != null && index < 4096; index++) {
                    if (values[index] > 0) {
                        layer.set(index & 15, index >> 8, index >> 4 & 15, values[index]);
                    }
                }
            }
            this.store(LightLayer.BLOCK, SectionPos.of(x, y, z), layer);
        }
    }

    /** Keeps the computed layer where it differs from the held one and reports the change. */
    private void store(LightLayer layerType, SectionPos pos, @Nullable DataLayer layer) {
        DataLayer held = this.getLayerListener(layerType).getDataLayerData(pos);
        boolean same = held == null ? layer == null
                : layer != null && (held.isEmpty() && layer.isEmpty() || Arrays.equals(held.getData(), layer.getData()));
        if (!same) {
            this.queueSectionData(layerType, pos, layer);
            this.onLightUpdate(layerType, pos);
        }
    }

    /** A section holds light while it or one of its 26 neighbours holds blocks. */
    private boolean hasLightData(int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkAccess chunk = this.getChunkForLighting(x + dx, z + dz);
                if (chunk == null) {
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    LevelChunkSection section = sectionOf(chunk, y + dy);
                    if (section != null && !section.hasOnlyAir()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private @Nullable LevelChunkSection sectionAt(int x, int y, int z) {
        ChunkAccess chunk = this.getChunkForLighting(x, z);
        return chunk == null ? null : sectionOf(chunk, y);
    }

    private static @Nullable LevelChunkSection sectionOf(ChunkAccess chunk, int sectionY) {
        int index = chunk.getSectionIndexFromSectionY(sectionY);
        return index < 0 || index >= chunk.getSections().length ? null : chunk.getSections()[index];
    }

    private static boolean emitsLight(@Nullable LevelChunkSection section) {
        return section != null && !section.hasOnlyAir() && section.maybeHas(state -> state.getLightEmission() > 0);
    }

    private static void addAround(LongSet sections, int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    sections.add(SectionPos.asLong(x + dx, y + dy, z + dz));
                }
            }
        }
    }
}
