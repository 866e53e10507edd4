// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final float creatureGenerationProbability;
    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    /**
     * No per-entity spawn costs are kept, whereas Minecraft's class also stores them and reports
     * them through getMobSpawnCost.
     */
    private MobSpawnSettings(final float creatureGenerationProbability,
                             final Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.creatureGenerationProbability = creatureGenerationProbability;
        this.spawners = spawners;
    }

    public WeightedList<SpawnerData> getMobs(final MobCategory category) {
        WeightedList<SpawnerData> mobs = spawners.get(category);
        return mobs != null ? mobs : WeightedList.of();
    }

    public float getCreatureProbability() {
        return creatureGenerationProbability;
    }

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }

    public static class Builder {
        private final Map<MobCategory, WeightedList.Builder<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
        private float creatureGenerationProbability = 0.1F;

        public Builder addSpawn(final MobCategory category, final int weight, final SpawnerData data) {
            spawners.computeIfAbsent(category, ignored -> WeightedList.builder()).add(data, weight);
            return this;
        }

        public Builder creatureGenerationProbability(final float probability) {
            this.creatureGenerationProbability = probability;
            return this;
        }

        public MobSpawnSettings build() {
            Map<MobCategory, WeightedList<SpawnerData>> built = new EnumMap<>(MobCategory.class);
            spawners.forEach((category, builder) -> built.put(category, builder.build()));
            return new MobSpawnSettings(creatureGenerationProbability, built);
        }
    }
}
