// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager (not the real class): only what dev.mc3 calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.chunk.storage.SectionStorage;

/** Points of interest per section; the stand-in world has none. */
public class PoiManager extends SectionStorage<Object> {
}
