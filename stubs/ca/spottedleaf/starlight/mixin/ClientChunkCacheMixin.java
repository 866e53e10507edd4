// Stand-in for ScalableLux's takeover of the client's light engine (not the real mixin): the client level's light
// engine is its ClientStarLightLightingProvider.
package ca.spottedleaf.starlight.mixin;

import ca.spottedleaf.starlight.common.light.ClientStarLightLightingProvider;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {
    @Redirect(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/world/level/lighting/LevelLightEngine"))
    private LevelLightEngine scalablelux$clientLightEngine() {
        return new ClientStarLightLightingProvider();
    }
}
