// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (not the real class): used by the stand-in features.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
