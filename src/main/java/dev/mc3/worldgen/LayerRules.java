/*
 * Decodes a layer's rules into three immutable parts; each part, and each field inside it, falls
 * back to a value that leaves the preset unchanged when absent. Structures and Features share one
 * filter shape: enabled gates everything, a non-empty include list narrows the set, and exclude
 * always wins. Numeric multipliers are read through accessors that give 1.0 for unlisted entries
 * and clamp negatives to zero. The compact constructors copy every list and map into unmodifiable
 * collections, so later changes to the collections a rule set was built from do not reach it.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * What a layer keeps of its preset's structures, features and mob spawns. Every part is optional in
 * the layer's data and defaults to keeping everything unchanged.
 */
public record LayerRules(Structures structures, Features features, Spawning spawning) {

    /**
     * Equal to what CODEC yields for an empty object, since every field default below is the
     * matching DEFAULT; Layer also falls back to it when "rules" is missing.
     */
    public static final LayerRules DEFAULT = new LayerRules(Structures.DEFAULT, Features.DEFAULT, Spawning.DEFAULT);

    /**
     * Each part is optional on its own, so a rules object may set only "spawning" and keep default
     * structures and features.
     */
    public static final Codec<LayerRules> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Structures.CODEC.optionalFieldOf("structures", Structures.DEFAULT).forGetter(LayerRules::structures),
            Features.CODEC.optionalFieldOf("features", Features.DEFAULT).forGetter(LayerRules::features),
            Spawning.CODEC.optionalFieldOf("spawning", Spawning.DEFAULT).forGetter(LayerRules::spawning)
    ).apply(instance, LayerRules::new));

    /**
     * Structures the layer may generate: none when disabled; otherwise those in {@code include} (all
     * when it is empty) that are not in {@code exclude}.
     */
    public record Structures(boolean enabled, List<Identifier> include, List<Identifier> exclude) {
        public static final Structures DEFAULT = new Structures(true, List.of(), List.of());

        public static final Codec<Structures> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Structures::enabled),
                Identifier.CODEC.listOf().optionalFieldOf("include", List.of()).forGetter(Structures::include),
                Identifier.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(Structures::exclude)
        ).apply(instance, Structures::new));

        /**
         * Copying here covers direct construction as well as decoding; List.copyOf throws on null
         * elements.
         */
        public Structures {
            include = List.copyOf(include);
            exclude = List.copyOf(exclude);
        }

        /**
         * Exclude is checked last and wins: with include [a] and exclude [a], a is refused. With
         * enabled false, every id is refused regardless of the lists.
         */
        public boolean allows(final Identifier structure) {
            return enabled && (include.isEmpty() || include.contains(structure)) && !exclude.contains(structure);
        }
    }

    /**
     * Placed features the layer may place, how many placement attempts each gets (1.0 = as the preset
     * says, 0 = none, a fraction adds one attempt with that probability) and which features are
     * swapped for others.
     */
    public record Features(boolean enabled, List<Identifier> include, List<Identifier> exclude,
                           Map<Identifier, Double> attemptsMultipliers,
                           Map<Identifier, Holder<PlacedFeature>> replacements) {
        /**
         * An empty include list means every feature, so DEFAULT allows all features, with a
         * multiplier of 1.0 for each and no replacements.
         */
        public static final Features DEFAULT = new Features(true, List.of(), List.of(), Map.of(), Map.of());

        public static final Codec<Features> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Features::enabled),
                Identifier.CODEC.listOf().optionalFieldOf("include", List.of()).forGetter(Features::include),
                Identifier.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(Features::exclude),
                Codec.unboundedMap(Identifier.CODEC, Codec.DOUBLE).optionalFieldOf("attempts_multipliers", Map.of())
                        .forGetter(Features::attemptsMultipliers),
                Codec.unboundedMap(Identifier.CODEC, PlacedFeature.CODEC).optionalFieldOf("replacements", Map.of())
                        .forGetter(Features::replacements)
        ).apply(instance, Features::new));

        /**
         * Both maps are copied too; Map.copyOf throws on null keys or values.
         */
        public Features {
            include = List.copyOf(include);
            exclude = List.copyOf(exclude);
            attemptsMultipliers = Map.copyOf(attemptsMultipliers);
            replacements = Map.copyOf(replacements);
        }

        public boolean allows(final Identifier feature) {
            return enabled && (include.isEmpty() || include.contains(feature)) && !exclude.contains(feature);
        }

        /**
         * Unlisted features get 1.0 and keep the preset's count; a negative entry such as -0.5
         * becomes 0.0, while a value like 2.5 passes through unchanged.
         */
        public double attemptsMultiplier(final Identifier feature) {
            return Math.max(0.0, attemptsMultipliers.getOrDefault(feature, 1.0));
        }
    }

    /**
     * Mob spawns of the layer: none when disabled; otherwise the preset's mobs (if kept) with their
     * weights scaled, plus the additions. Excluded mob types never spawn.
     */
    public record Spawning(boolean enabled, boolean usesOriginalMobs, Map<EntityType<?>, Double> weightMultipliers,
                           List<SpawnAddition> additions, List<EntityType<?>> exclude) {
        public static final Spawning DEFAULT = new Spawning(true, true, Map.of(), List.of(), List.of());

        /**
         * The JSON name original_mobs maps to usesOriginalMobs; weight multipliers and exclusions
         * are keyed by entity type rather than by identifier.
         */
        public static final Codec<Spawning> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Spawning::enabled),
                Codec.BOOL.optionalFieldOf("original_mobs", true).forGetter(Spawning::usesOriginalMobs),
                Codec.unboundedMap(BuiltInRegistries.ENTITY_TYPE.byNameCodec(), Codec.DOUBLE)
                        .optionalFieldOf("weight_multipliers", Map.of()).forGetter(Spawning::weightMultipliers),
                SpawnAddition.CODEC.listOf().optionalFieldOf("additions", List.of()).forGetter(Spawning::additions),
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().listOf().optionalFieldOf("exclude", List.of())
                        .forGetter(Spawning::exclude)
        ).apply(instance, Spawning::new));

        public Spawning {
            weightMultipliers = Map.copyOf(weightMultipliers);
            additions = List.copyOf(additions);
            exclude = List.copyOf(exclude);
        }

        /**
         * Checks only the exclude list; neither enabled nor usesOriginalMobs is consulted here.
         */
        public boolean allows(final EntityType<?> type) {
            return !exclude.contains(type);
        }

        /**
         * Exclusion overrides the map: an excluded type yields 0.0 even if it is mapped to 3.0.
         * Otherwise unlisted types get 1.0 and negative entries are clamped to 0.0.
         */
        public double weightMultiplier(final EntityType<?> type) {
            return allows(type) ? Math.max(0.0, weightMultipliers.getOrDefault(type, 1.0)) : 0.0;
        }
    }

    /** A mob the layer adds to the spawns of one category. */
    public record SpawnAddition(MobCategory category, EntityType<?> entityType, int weight, int minCount, int maxCount) {
        /**
         * Category, type and weight must be present; both counts default to 1, so a bare addition
         * has a minimum and maximum count of 1.
         */
        public static final Codec<SpawnAddition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MobCategory.CODEC.fieldOf("category").forGetter(SpawnAddition::category),
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(SpawnAddition::entityType),
                Codec.INT.fieldOf("weight").forGetter(SpawnAddition::weight),
                Codec.INT.optionalFieldOf("min_count", 1).forGetter(SpawnAddition::minCount),
                Codec.INT.optionalFieldOf("max_count", 1).forGetter(SpawnAddition::maxCount)
        ).apply(instance, SpawnAddition::new));
    }
}
