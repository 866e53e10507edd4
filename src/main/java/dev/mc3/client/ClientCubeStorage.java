package dev.mc3.client;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * The received cubes of one client level, with their mirror state: a held cube is mirrored (its
 * content lives in a recorded live LevelChunk section), pending a mirror (queued in arrival order),
 * or neither. Used on the client main thread only.
 */
public final class ClientCubeStorage {
    private final Map<CubePos, StoredCube> cubes = new HashMap<>();
    /** The live section instance each mirrored cube was installed as. */
    private final Map<CubePos, LevelChunkSection> mirrored = new HashMap<>();
    private final LinkedHashSet<CubePos> pendingMirrors = new LinkedHashSet<>();

    public void clear() {
        cubes.clear();
        mirrored.clear();
        pendingMirrors.clear();
    }

    public boolean contains(CubePos cube) {
        return cubes.containsKey(cube);
    }

    public @Nullable StoredCube get(CubePos cube) {
        return cubes.get(cube);
    }

    /**
     * Replaces the held cube with a new StoredCube object, so work queued against the old one
     * can tell it is stale; the caller sets the mirror state afterwards.
     */
    public StoredCube put(
            CubePos cube,
            LevelChunkSection section,
            Map<Short, BlockEntitySnapshot> blockEntities,
            @Nullable DataLayer skyLight,
            @Nullable DataLayer blockLight) {
        StoredCube stored = new StoredCube(section, blockEntities, skyLight, blockLight);
        cubes.put(cube, stored);
        return stored;
    }

    /** Drops the cube and its mirror state; returns what was held, or null. */
    public @Nullable StoredCube remove(CubePos cube) {
        mirrored.remove(cube);
        pendingMirrors.remove(cube);
        return cubes.remove(cube);
    }

    public int size() {
        return cubes.size();
    }

    public int mirroredSize() {
        return mirrored.size();
    }

    public int pendingMirrorSize() {
        return pendingMirrors.size();
    }

    public boolean isMirrored(CubePos cube) {
        return mirrored.containsKey(cube);
    }

    /** True only when {@code live} is the very section recorded by {@link #markMirrored}. */
    public boolean isMirroredIn(CubePos cube, @Nullable LevelChunkSection live) {
        return live != null && mirrored.get(cube) == live;
    }

    public void markMirrored(CubePos cube, LevelChunkSection live) {
        pendingMirrors.remove(cube);
        mirrored.put(cube, live);
    }

    public void markUnmirrored(CubePos cube) {
        mirrored.remove(cube);
        pendingMirrors.remove(cube);
    }

    /** Demotes a mirrored cube and queues it once; a cube already queued keeps its place. */
    public void markMirrorPending(CubePos cube) {
        mirrored.remove(cube);
        pendingMirrors.add(cube);
    }

    /**
     * Takes up to {@code max} of the oldest pending cubes off the queue, as a detached list, so the
     * caller may re-queue failures while iterating it.
     */
    public List<CubePos> pendingMirrorBatch(int max) {
        List<CubePos> batch = new ArrayList<>(Math.max(0, Math.min(max, pendingMirrors.size())));
        Iterator<CubePos> iterator = pendingMirrors.iterator();
        while (batch.size() < max && iterator.hasNext()) {
            batch.add(iterator.next());
            iterator.remove();
        }
        return batch;
    }

    /** A snapshot of the mirrored cubes, so the caller may change mirror state while iterating. */
    public Collection<CubePos> mirroredPositions() {
        return List.copyOf(mirrored.keySet());
    }

    /** A block entity as received: its type id and saved data. */
    public record BlockEntitySnapshot(Identifier type, @Nullable CompoundTag tag) {
    }

    /**
     * One held cube: its section (never installed in a level itself; mirrors get copies), block
     * entities by cube-local index, the authoritative light received for it, and a revision bumped
     * on each mirror install.
     */
    public static final class StoredCube {
        private final LevelChunkSection section;
        private final Map<Short, BlockEntitySnapshot> blockEntities;
        private @Nullable DataLayer skyLight;
        private @Nullable DataLayer blockLight;
        private long mirrorRevision;

        private StoredCube(
                LevelChunkSection section,
                Map<Short, BlockEntitySnapshot> blockEntities,
                @Nullable DataLayer skyLight,
                @Nullable DataLayer blockLight) {
            this.section = section;
            this.blockEntities = new HashMap<>(blockEntities);
            this.skyLight = skyLight;
            this.blockLight = blockLight;
        }

        public LevelChunkSection section() {
            return section;
        }

        /** A deep copy for installing in the level, so storage edits never reach the live section. */
        public LevelChunkSection copySectionForMirror() {
            return section.copy();
        }

        public BlockState blockState(short packedLocal) {
            return section.getBlockState(CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
        }

        public FluidState fluidState(short packedLocal) {
            return section.getFluidState(CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
        }

        public void setBlock(short packedLocal, BlockState state) {
            section.setBlockState(CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal), state, false);
        }

        public @Nullable BlockEntitySnapshot blockEntity(short packedLocal) {
            return blockEntities.get(packedLocal);
        }

        public void removeBlockEntity(short packedLocal) {
            blockEntities.remove(packedLocal);
        }

        public void putBlockEntity(short packedLocal, Identifier type, CompoundTag tag) {
            blockEntities.put(packedLocal, new BlockEntitySnapshot(type, tag));
        }

        public Map<Short, BlockEntitySnapshot> blockEntitiesSnapshot() {
            return Map.copyOf(blockEntities);
        }

        public @Nullable DataLayer skyLightCopy() {
            return skyLight == null ? null : skyLight.copy();
        }

        public @Nullable DataLayer blockLightCopy() {
            return blockLight == null ? null : blockLight.copy();
        }

        /** Merges received light; a null side keeps what is held. Held layers are private copies. */
        public void updateLight(@Nullable DataLayer sky, @Nullable DataLayer block) {
            if (sky != null) {
                skyLight = sky.copy();
            }
            if (block != null) {
                blockLight = block.copy();
            }
        }

        public boolean hasAuthoritativeSkyLight() {
            return skyLight != null;
        }

        public boolean hasAuthoritativeBlockLight() {
            return blockLight != null;
        }

        public boolean hasCompleteAuthoritativeLight() {
            return skyLight != null && blockLight != null;
        }

        public long advanceMirrorRevision() {
            return ++mirrorRevision;
        }

        public long mirrorRevision() {
            return mirrorRevision;
        }
    }
}
