// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;

/**
 * CODEC here looks ids up in BuiltInRegistries and cannot decode an inline biome, unlike
 * Minecraft, whose biome codec resolves against the level's data-driven biome registry or reads a
 * direct definition.
 */
public final class Biome {
    /** A registered biome id, resolved in the biome registry. */
    public static final Codec<Holder<Biome>> CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.BIOME.get(ResourceKey.create(Registries.BIOME, id))
                    .<DataResult<Holder<Biome>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown biome: " + id)),
            holder -> holder.unwrapKey()
                    .orElseThrow(() -> new IllegalStateException("Unregistered biome cannot be encoded"))
                    .identifier());

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final EnvironmentAttributeMap attributes;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;

    private Biome(final boolean hasPrecipitation, final float temperature, final float downfall,
                  final EnvironmentAttributeMap attributes, final BiomeSpecialEffects specialEffects,
                  final BiomeGenerationSettings generationSettings, final MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.attributes = attributes;
        this.specialEffects = specialEffects;
        this.generationSettings = generationSettings;
        this.mobSettings = mobSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public EnvironmentAttributeMap getAttributes() {
        return attributes;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private Float temperature;
        private Float downfall;
        private EnvironmentAttributeMap attributes = EnvironmentAttributeMap.EMPTY;
        private BiomeSpecialEffects specialEffects;
        private BiomeGenerationSettings generationSettings;
        private MobSpawnSettings mobSpawnSettings;

        public BiomeBuilder hasPrecipitation(final boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(final float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(final float downfall) {
            this.downfall = downfall;
            return this;
        }

        public BiomeBuilder putAttributes(final EnvironmentAttributeMap attributes) {
            // Each call replaces the whole map, so only the last one counts, whereas Minecraft's
            // builder adds the given entries to those already put.
            this.attributes = attributes;
            return this;
        }

        public BiomeBuilder specialEffects(final BiomeSpecialEffects specialEffects) {
            this.specialEffects = specialEffects;
            return this;
        }

        public BiomeBuilder generationSettings(final BiomeGenerationSettings generationSettings) {
            this.generationSettings = generationSettings;
            return this;
        }

        public BiomeBuilder mobSpawnSettings(final MobSpawnSettings mobSpawnSettings) {
            this.mobSpawnSettings = mobSpawnSettings;
            return this;
        }

        public Biome build() {
            // A missing temperature, downfall, special effects, generation settings or mob
            // settings throws NullPointerException naming that field, where Minecraft throws
            // IllegalStateException that prints the builder.
            return new Biome(hasPrecipitation,
                    Objects.requireNonNull(temperature, "temperature"),
                    Objects.requireNonNull(downfall, "downfall"),
                    attributes,
                    Objects.requireNonNull(specialEffects, "specialEffects"),
                    Objects.requireNonNull(generationSettings, "generationSettings"),
                    Objects.requireNonNull(mobSpawnSettings, "mobSpawnSettings"));
        }
    }
}
