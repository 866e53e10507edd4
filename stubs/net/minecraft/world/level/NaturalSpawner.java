// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Mob counts per category over the spawnable chunks, as last counted by the server. */
    public static final class SpawnState {
        private final int spawnableChunkCount;
        private final Object2IntMap<MobCategory> mobCategoryCounts;

        SpawnState(int spawnableChunkCount, Object2IntMap<MobCategory> mobCategoryCounts) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.mobCategoryCounts = mobCategoryCounts;
        }

        public int getSpawnableChunkCount() {
            return spawnableChunkCount;
        }

        public Object2IntMap<MobCategory> getMobCategoryCounts() {
            return mobCategoryCounts;
        }

        /** Under the category's cap, scaled from its per-chunk maximum (289 chunks) to the spawnable chunks. */
        boolean canSpawnForCategoryGlobal(MobCategory category) {
            return mobCategoryCounts.getInt(category) < category.getMaxInstancesPerChunk() * spawnableChunkCount / 289;
        }
    }

    /** Counts the living mobs of each category (MISC excluded). */
    public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities) {
        Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && mob.isAlive()) {
                MobCategory category = mob.getType().getCategory();
                if (category != MobCategory.MISC) {
                    counts.addTo(category, 1);
                }
            }
        }
        return new SpawnState(spawnableChunkCount, Object2IntMaps.unmodifiable(counts));
    }

    /** One spawn attempt per category still under its cap. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            if (state.canSpawnForCategoryGlobal(category)) {
                spawnCategoryForChunk(category, level, chunk);
            }
        }
    }

    private static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk) {
        BlockPos pos = getRandomPosWithin(level, chunk);
        if (pos.getY() >= level.getMinY() + 1) {
            spawnCategoryForPosition(category, level, pos);
        }
    }

    /** A random column of the chunk and a random Y from the bottom of the level to above its surface. */
    private static BlockPos getRandomPosWithin(Level level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        int x = pos.getMinBlockX() + level.getRandom().nextInt(16);
        int z = pos.getMinBlockZ() + level.getRandom().nextInt(16);
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        int y = level.getMinY() + level.getRandom().nextInt(Math.max(1, top - level.getMinY() + 1));
        return new BlockPos(x, y, z);
    }

    /** Spawns one mob of the category at the position when it stands on a solid block in free space. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        StructureManager structureManager = level.structureManager();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                || !level.getBlockState(pos.below()).canOcclude()) {
            return;
        }
        WeightedList<MobSpawnSettings.SpawnerData> mobs = isInNetherFortressBounds(pos, level, category, structureManager)
                ? WeightedList.of()
                : generator.getMobsAt(level.getBiome(pos), structureManager, category, pos);
        MobSpawnSettings.SpawnerData data = mobs.getRandom(level.getRandom()).orElse(null);
        if (data == null) {
            return;
        }
        Entity entity = data.type().create(level);
        if (entity != null) {
            entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.addFreshEntity(entity);
        }
    }

    /** A monster position on nether bricks inside a nether fortress. */
    public static boolean isInNetherFortressBounds(BlockPos pos, ServerLevel level, MobCategory category,
                                                   StructureManager structureManager) {
        if (category != MobCategory.MONSTER || !level.getBlockState(pos.below()).is(Blocks.NETHER_BRICKS)) {
            return false;
        }
        Structure fortress = structureManager.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        return fortress != null && structureManager.getStructureAt(pos, fortress).isValid();
    }

    /**
     * Places the biome's creatures in a new chunk: while a draw falls under the creature
     * probability, one group of a weighted creature type on the surface of a random column.
     */
    public static void spawnMobsForChunkGeneration(WorldGenLevel level, Holder<Biome> biome, ChunkPos chunkPos,
                                                   RandomSource random) {
        MobSpawnSettings settings = biome.value().getMobSettings();
        WeightedList<MobSpawnSettings.SpawnerData> mobs = settings.getMobs(MobCategory.CREATURE);
        if (mobs.isEmpty()) {
            return;
        }
        while (random.nextFloat() < settings.getCreatureProbability()) {
            MobSpawnSettings.SpawnerData data = mobs.getRandom(random).orElse(null);
            if (data == null) {
                return;
            }
            int count = data.minCount() + random.nextInt(1 + data.maxCount() - data.minCount());
            for (int i = 0; i < count; i++) {
                int x = chunkPos.getMinBlockX() + random.nextInt(16);
                int z = chunkPos.getMinBlockZ() + random.nextInt(16);
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                Entity entity = data.type().create(level.getLevel());
                if (entity == null) {
                    continue;
                }
                entity.setPos(x + 0.5, y, z + 0.5);
                level.addFreshEntity(entity);
            }
        }
    }
}
