// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (not the real class): only what dev.mc3 calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Keeps only name, per-chunk cap and friendliness; unlike Minecraft's enum, there is no
 * persistence flag or despawn distances.
 */
public enum MobCategory implements StringRepresentable {
    MONSTER("monster", 70, false),
    CREATURE("creature", 10, true),
    AMBIENT("ambient", 15, true),
    AXOLOTLS("axolotls", 5, true),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true),
    WATER_CREATURE("water_creature", 5, true),
    WATER_AMBIENT("water_ambient", 20, true),
    MISC("misc", -1, true);

    public static final Codec<MobCategory> CODEC = StringRepresentable.fromEnum(MobCategory::values);

    private final String name;
    private final int max;
    private final boolean isFriendly;

    MobCategory(String name, int max, boolean isFriendly) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public int getMaxInstancesPerChunk() {
        return max;
    }

    public boolean isFriendly() {
        return isFriendly;
    }
}
